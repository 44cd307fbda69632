/*
 * Produces log decorators that attach the identifying fields of a Dataplex entry, a lineage
 * process or an ItemRef to a SimpleLogger.Entry. Each returned Consumer adds those fields when it
 * is applied to the entry being built.
 */
package almero.connector.google.cloud.dataplex.util;

import com.google.cloud.dataplex.v1.Entry;

import java.util.function.Consumer;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.google.cloud.dataplex.client.model.ItemRef;

public class GoogleDataplexLog {
    public static Consumer<SimpleLogger.Entry> logEntry(Entry dataplexEntry) {
        // A null argument yields a single null-valued field, here entry, instead of failing on the
        // getters, so a missing object still shows in the log; the process and item-ref variants
        // below keep the same rule.
        return dataplexEntry == null ? entry -> entry.with("entry", null) : entry -> entry
                .with("entity_name", dataplexEntry.getName())
                .with("entity_type", dataplexEntry.getEntryType())
                .with("entity_fully_qualified_name", dataplexEntry.getFullyQualifiedName());
    }

    public static Consumer<SimpleLogger.Entry> logProcess(com.google.cloud.datacatalog.lineage.v1.Process process) {
        return process == null ? entry -> entry.with("process", null) : entry -> entry
                .with("process_name", process.getName())
                .with("process_origin", process.getOrigin())
                ;
    }

    public static Consumer<SimpleLogger.Entry> logItemRef(ItemRef itemRef) {
        return itemRef == null ? entry -> entry.with("item_ref", null) : entry -> entry
                .with("item_ref_entry_group", itemRef.getEntryGroup())
                .with("item_ref_entry_project", itemRef.getEntryProject())
                .with("item_ref_entry_dataset", itemRef.getEntryDataset())
                .with("item_ref_entry_table", itemRef.getEntryTable());
    }
}
