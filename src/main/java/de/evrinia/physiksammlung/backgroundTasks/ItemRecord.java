/*
 * A plain mutable holder for one list entry: nine string fields, each with a getter and a setter,
 * and no validation or copying. Other code fills it field by field after the no-argument
 * constructor, and any field left unset reads as null.
 */
package de.evrinia.physiksammlung.backgroundTasks;

public class ItemRecord {
    private String name;
    private String pictureURL;
    private String warnings;
    private String details;
    private String category;
    private String number;
    private String belonging;
    private String id;
    private String thumbnailsURL;

    /**
     * Package-private, so only code in backgroundTasks can create records. They start with every
     * field null.
     */
    ItemRecord() {}

    // Getters
    public String getName() { return this.name; }
    public String getPictureURL() { return this.pictureURL; }
    public String getWarnings() { return this.warnings; }
    public String getDetails() { return this.details; }
    public String getCategory() { return this.category; }
    public String getNumber() { return this.number; }
    public String getBelonging() { return this.belonging; }
    public String getId() { return this.id; }
    public String getThumbnailsURL() { return this.thumbnailsURL; }

    // Setters
    public void setName(String name) { this.name = name; }
    public void setPictureURL(String pictureURL) { this.pictureURL = pictureURL; }
    public void setWarnings(String warnings) { this.warnings = warnings; }
    public void setDetails(String details) { this.details = details; }
    public void setCategory(String category) { this.category = category; }
    public void setNumber(String number) { this.number = number; }
    public void setBelonging(String belonging) { this.belonging = belonging; }
    public void setId(String id) { this.id = id; }
    public void setThumbnailsURL(String thumbnailsURL) { this.thumbnailsURL = thumbnailsURL; }

    /**
     * Lists every field in a fixed order. Null fields appear as "null".
     */
    @Override
    public String toString() { return "[name=" + this.name + ", pictureURL=" + this.pictureURL + ", warnings=" + this.warnings + ", details=" + this.details + ", category=" + this.category + ", number=" + this.number + ", belonging=" + this.belonging + ", id=" + this.id + ", thumbnailsURL=" + this.thumbnailsURL + "]"; }
}
