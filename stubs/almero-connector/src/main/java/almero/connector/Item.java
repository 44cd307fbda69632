// Stand-in for the platform's connector SDK: an item extracted by a connection.
package almero.connector;

public interface Item {}
