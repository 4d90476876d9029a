/*
 * Reads an item list file from app storage with an XmlPullParser and turns each item element into
 * an ItemRecord. A record begins at each name start tag, takes the text of each child end tag, and
 * is added to the list at the item's own end tag. Optionally, picture, warnings, details and
 * thumbnails are replaced by server URLs built from the id, and the highest id number plus one is
 * saved in SharedPreferences. lastParseComplete tells callers whether the returned list is whole.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItemXmlParser {
    // Whether the last parse on this thread read its file to the end. ItemXmlEditor writes a list
    // back only then, so a list that broke off never replaces the whole one.
    static final ThreadLocal<Boolean> lastParseComplete = new ThreadLocal<>();

    /**
     * Returns the items read so far. The list is empty when context is null or the file can't be
     * opened, and a parse error stops reading and returns the partial list.
     */
    public static List<ItemRecord> parseItems(Context context, String itemTag, String xmlFileName, Boolean urlsInEntriesBoolean, Boolean updateIdBoolean){
        List<ItemRecord> itemEntries = new ArrayList<>();
        ItemRecord itemEntry = null;
        String tagText = "";
        int counter = 0;
        InputStream input = null;
        // Reset first so any failure below leaves false rather than the result of an earlier call
        // on this thread.
        lastParseComplete.set(false);

        try{
            if(context != null) {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                input = context.openFileInput(xmlFileName);
                parser.setInput(input, "UTF-8");
                int event = parser.getEventType();

                while(event != XmlPullParser.END_DOCUMENT){
                    String tagname = parser.getName();

                    switch(event) {
                        case XmlPullParser.START_TAG:
                            // Cleared on every start tag so an empty element such as warnings with
                            // no content, which has no TEXT event, yields "" and not the previous
                            // element's text.
                            tagText = "";
                            if (tagname.equalsIgnoreCase("name")) {
                                // A record begins only at name, so every item must list name
                                // before its other fields; the item tag itself creates nothing.
                                itemEntry = new ItemRecord();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            tagText = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            if(tagname.equalsIgnoreCase(itemTag)) {
                                itemEntries.add(itemEntry);
                            } else if(tagname.equalsIgnoreCase("name")){
                                itemEntry.setName(tagText);
                            } else if(tagname.equalsIgnoreCase("picture")){
                                itemEntry.setPictureURL(tagText);
                            } else if(tagname.equalsIgnoreCase("warnings")){
                                itemEntry.setWarnings(tagText);
                            } else if(tagname.equalsIgnoreCase("details")){
                                itemEntry.setDetails(tagText);
                            } else if(tagname.equalsIgnoreCase("category")){
                                itemEntry.setCategory(tagText);
                            } else if(tagname.equalsIgnoreCase("belonging")){
                                itemEntry.setBelonging(tagText);
                            } else if(tagname.equalsIgnoreCase("number")){
                                itemEntry.setNumber(tagText);
                            } else if(tagname.equalsIgnoreCase("id")){
                                itemEntry.setId(tagText);

                            // Runs at id because id is the last child the editor writes, so these
                            // URLs overwrite the picture, warnings and details texts read just
                            // before. The path segment is the item tag plus "s", and the file name
                            // ends with the id.
                            if(urlsInEntriesBoolean) {
                                itemEntry.setPictureURL("https://collection-server.example/" + itemTag + "s/photos/IMG_" + tagText + ".jpg");
                                itemEntry.setWarnings("https://collection-server.example/" + itemTag + "s/warnings/PDF_" + tagText + ".pdf");
                                itemEntry.setDetails("https://collection-server.example/" + itemTag + "s/details/PDF_" + tagText + ".pdf");
                                itemEntry.setThumbnailsURL("https://collection-server.example/" + itemTag + "s/thumbnails/IMG_"  + tagText + ".jpg");
                            }

                            // Track the highest numeric part of the ids to derive the next free id
                            if(Integer.parseInt(tagText.substring(1, tagText.length())) > counter) {
                                // Ids are one prefix character followed by digits, so "E12" gives
                                // 12. An id whose rest is not a number throws here and leaves the
                                // parse incomplete.
                                counter = Integer.parseInt(tagText.substring(1, tagText.length()));
                            }
                        }

                            tagText = "";
                            break;

                        default:
                            break;
                    }
                    event = parser.next();
                }
                // Reached only when END_DOCUMENT arrived without an exception.
                lastParseComplete.set(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(input != null) input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs in finally, so even a broken parse stores a value based on the ids read before
            // the break. With ids E3 and E12 the stored number is 13, and with no items it is 1.
            if(context != null && updateIdBoolean) {
                SharedPreferences sharedPref = context.getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);
                sharedPref.edit().remove("newItemIDNumber").apply();
                sharedPref.edit().putInt("newItemIDNumber", (counter + 1)).apply();
            }
        }
        return itemEntries;
    }
}
