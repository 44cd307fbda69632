/*
 * Holds the project ID list and the location ID, filled through a hand-written Builder that turns
 * one project string into a list with Configs.readList. The builder and the constructor both
 * replace null with an empty list or an empty string, so the fields are never null.
 */
package almero.connector.google.cloud.dataplex.util;

import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import almero.connector.util.Configs;

@lombok.Value
public class GoogleCloudConfig {
    List<String> projectIdList;

    String locationId;

    public GoogleCloudConfig(Builder builder) {
        this.projectIdList = builder.projectIdList != null ? builder.projectIdList : Collections.emptyList();
        this.locationId = builder.locationId != null ? builder.locationId : "";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Record-style accessors beside the Lombok getters, returning the same fields.
     */
    public List<String> projectIdList() {
        return projectIdList;
    }

    public String locationId() {
        return locationId;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", GoogleCloudConfig.class.getSimpleName() + "[", "]")
                .add("projectIdList=" + projectIdList)
                .add("locationId=" + locationId)
                .toString();
    }

    public static class Builder {
        private List<String> projectIdList;
        private String locationId;

        public Builder setProjectIdList(String projectId) {
            // The whole project setting is one string that Configs.readList splits into entries; a
            // null setting yields an empty list.
            this.projectIdList = projectId != null ? Configs.readList(projectId) : Collections.emptyList();
            return this;
        }
        public Builder setLocationId(String locationId) {
            this.locationId = locationId != null ? locationId : "";
            return this;
        }

        public GoogleCloudConfig build() {
            return new GoogleCloudConfig(this);
        }
    }
}
