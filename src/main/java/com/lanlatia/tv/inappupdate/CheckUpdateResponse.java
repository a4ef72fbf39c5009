/*
 * Holds one update-check answer in final fields that the constructor sets once. Only the version,
 * urgency, download URL and description have getters. The id and the three date strings are kept
 * as given and are read only by toString, which prints every field.
 */
package com.lanlatia.tv.inappupdate;

/** The latest released version as the update check reads it from the server. */
public class CheckUpdateResponse {
    private final String _id;
    private final String versionNumber;
    private final String releaseDate;
    private final String description;
    private final boolean urgent;
    private final String downloadUrl;
    private final String createdAt;
    private final String updatedAt;

    /**
     * Arguments are stored as given, with no null checks, so each String getter can return null.
     */
    public CheckUpdateResponse(String _id, String versionNumber, String releaseDate, String description,
                               boolean urgent, String downloadUrl, String createdAt, String updatedAt) {
        this._id = _id;
        this.versionNumber = versionNumber;
        this.releaseDate = releaseDate;
        this.description = description;
        this.urgent = urgent;
        this.downloadUrl = downloadUrl;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getVersionNumber() { return versionNumber; }

    public boolean getUrgent() { return urgent; }

    public String getDownloadUrl() { return downloadUrl; }

    public String getDescription() { return description; }

    @Override
    public String toString() {
        return "CheckUpdateResponse{" +
                "_id='" + _id + '\'' +
                ", versionNumber='" + versionNumber + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", description='" + description + '\'' +
                ", urgent=" + urgent +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}
