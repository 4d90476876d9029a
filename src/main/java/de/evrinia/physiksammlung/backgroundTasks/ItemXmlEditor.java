/*
 * Keeps the item XML lists in app storage up to date by rewriting the whole file. Items are read
 * through ItemXmlParser or XmlFileReader, changed in memory, and written back in three parts: a
 * hand-written header and root tag, one serialized element per item from writeItemElement, and a
 * closing root tag. rewriteWithoutItem leaves the stream open without the closing tag, so
 * deleteItem and updateItemFile must finish the document, updateItemFile after appending the
 * changed item. Public methods report failure by returning false, mostly with a Snackbar on
 * rootView. The list name is plural and its item tag is that name minus its last letter, as
 * "devices" gives "device".
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Xml;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlSerializer;

public class ItemXmlEditor {
    // Rewrites the file without the item with the given id; the caller writes the closing root tag and closes the stream.
    // A list that doesn't parse to its end is left as it is, and null comes back as when the file can't be opened.
    private static FileOutputStream rewriteWithoutItem(Context context, String listName, String directoryPath, String itemId) {
        // The parser needs the item tag to know where one item ends, for example "experiments"
        // gives "experiment".
        String singularTag = listName.substring(0, listName.length() - 1);

        // With both flags off, the fields keep the texts stored in the file rather than server
        // URLs, and the stored next-id number is left alone.
        List<ItemRecord> itemEntries = ItemXmlParser.parseItems(context, singularTag, listName + ".xml", false, false);
        if (!ItemXmlParser.lastParseComplete.get()) return null;
        FileOutputStream xmlFileOutputStream = null;

        try {
            // Opening the stream empties the file, so it must come after the parse has read every
            // item into memory.
            xmlFileOutputStream = new FileOutputStream(new File(directoryPath + "/", listName + ".xml"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ListIterator<ItemRecord> iterator = itemEntries.listIterator();
        try {
            for(int i=0; i<itemEntries.size(); i++) {
                iterator.next();
                if(itemEntries.get(i).getId().contentEquals(itemId)) {
                    iterator.remove();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The declaration and root tag are written by hand because each writeItemElement
                // call runs its own serializer that never starts a document.
                xmlFileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n".getBytes());
                xmlFileOutputStream.write(("<" + listName + ">").getBytes());

                // Items are written back in the order they were read.
                for (int i = 0; i < itemEntries.size(); i++) {
                    writeItemElement(xmlFileOutputStream, itemEntries.get(i).getName(), itemEntries.get(i).getPictureURL(),
                            itemEntries.get(i).getWarnings(), itemEntries.get(i).getDetails(), itemEntries.get(i).getCategory(),
                            itemEntries.get(i).getBelonging(), itemEntries.get(i).getNumber(), itemEntries.get(i).getId(), listName);
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
        return xmlFileOutputStream;
    }

    /**
     * Writes one item element whose children come in the order name, picture, warnings, details,
     * category, belonging, number, id. The parser's URL overwrite happens at the id end tag, so id
     * has to stay last.
     */
    private static void writeItemElement(FileOutputStream xmlFileOutputStream, String name, String pictureURL, String warnings,
                                         String details, String category, String belonging, String number, String id, String listName) {
        try {
            // A fresh serializer is made for every item, each writing to the same shared stream.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(xmlFileOutputStream, "UTF-8");
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            xmlSerializer.startTag("", (listName.substring(0, listName.length() - 1)));
            xmlSerializer.startTag("", "name");
            // Only name, belonging and number are trimmed. The other texts go out as given,
            // escaped by the serializer.
            xmlSerializer.text(name.trim());
            xmlSerializer.endTag("", "name");
            xmlSerializer.startTag("", "picture");
            xmlSerializer.text(pictureURL);
            xmlSerializer.endTag("", "picture");
            xmlSerializer.startTag("", "warnings");
            xmlSerializer.text(warnings);
            xmlSerializer.endTag("", "warnings");
            xmlSerializer.startTag("", "details");
            xmlSerializer.text(details);
            xmlSerializer.endTag("", "details");
            xmlSerializer.startTag("", "category");
            xmlSerializer.text(category);
            xmlSerializer.endTag("", "category");
            xmlSerializer.startTag("", "belonging");
            xmlSerializer.text(belonging.trim());
            xmlSerializer.endTag("", "belonging");
            xmlSerializer.startTag("", "number");
            xmlSerializer.text(number.trim());
            xmlSerializer.endTag("", "number");
            xmlSerializer.startTag("", "id");
            xmlSerializer.text(id);
            xmlSerializer.endTag("", "id");
            xmlSerializer.endTag("", (listName.substring(0, listName.length() - 1)));

            xmlSerializer.endDocument();
            // Flushing matters because callers write raw bytes straight to the stream after this
            // returns. Without it, the element could land after the closing root tag.
            xmlSerializer.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes by rewriting the list without the item, then appending the closing root tag. If
     * rewriteWithoutItem returns null (an incomplete parse or a file that can't be opened), the
     * first write throws and the catch shows the Snackbar and returns false.
     */
    public static boolean deleteItem(Context context, String directoryPath, String listName, String itemId, View rootView) {
        boolean success = false;
        try {
            FileOutputStream xmlFileOutputStream = rewriteWithoutItem(context, listName, directoryPath, itemId);

            // The newline keeps the closing tag off the last element's line.
            xmlFileOutputStream.write("\n".getBytes());
            xmlFileOutputStream.write(("</" + listName + ">").getBytes());
            xmlFileOutputStream.flush();
            xmlFileOutputStream.close();
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(rootView, "Es trat ein Fehler während der Löschung auf!", Snackbar.LENGTH_LONG).show();
        }
        return success;
    }

    /**
     * Appends one item at the end of the list without parsing it. The file text minus its closing
     * root tag is written back, then the new element, then the closing tag again.
     */
    public static boolean createItemFile(Context context, String directoryPath, String name, String pictureURL, String warnings,
                                         String details, String category, String number,
                                         String belonging, String id, String listName, View rootView) {
        try {
            // Read before the FileOutputStream below is opened, because opening it empties the
            // file. The read goes through context.openFileInput, so directoryPath must name that
            // same directory.
            String itemsXmlFile = XmlFileReader.readFileText(context, listName);

            // Only these two list names get their closing tag cut out before the new item is
            // added.
            if (listName.contentEquals("devices")) {
                itemsXmlFile = itemsXmlFile.replace("</devices>", "");
            }
            if (listName.contentEquals("experiments")) {
                itemsXmlFile = itemsXmlFile.replace("</experiments>", "");
            }
            FileOutputStream xmlFileOutputStream = new FileOutputStream(new File(directoryPath + "/", listName + ".xml"));
            // getBytes uses the platform charset, which on Android is UTF-8 and so matches the
            // declared encoding.
            xmlFileOutputStream.write(itemsXmlFile.getBytes());

            writeItemElement(xmlFileOutputStream, name, pictureURL, warnings, details, category, belonging, number, id, listName);

            xmlFileOutputStream.write("\n".getBytes());
            xmlFileOutputStream.write(("</" + listName + ">").getBytes());
            xmlFileOutputStream.flush();
            xmlFileOutputStream.close();
            return true;
        } catch (Exception ex) {
            Snackbar.make(rootView, "Es trat ein Fehler während der Erstellung auf!", Snackbar.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        return false;
    }

    // Removes the given id from the belonging list of every item and rewrites the file; a list that doesn't parse to its end
    // is left as it is.
    public static boolean removeFromBelonging(Context context, String listName, String directoryPath, String belongingID, View rootView) {
        String singleTag = listName.substring(0, listName.length() - 1);

        List<ItemRecord> itemEntries = ItemXmlParser.parseItems(context, singleTag, listName + ".xml", false, false);
        if (!ItemXmlParser.lastParseComplete.get()) return false;
        FileOutputStream xmlFileOutputStream = null;
        boolean success = true;

        try {
            xmlFileOutputStream = new FileOutputStream(new File(directoryPath + "/", listName + ".xml"));
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }

        try {
            // An empty id is skipped, since "," + "" would match every comma in a list.
            if(!belongingID.isEmpty()) {
                // belonging holds ids joined by commas, and the branches cover the id as the whole
                // list, the last, the first or a middle entry. With id "D4": "D4" gives "",
                // "D1,D4" gives "D1", "D4,D1" gives "D1", and "D1,D4,D2" gives "D1,D2".
                for(int i=0; i<itemEntries.size(); i++) {
                    if(itemEntries.get(i).getBelonging().contentEquals(belongingID)) {
                        itemEntries.get(i).setBelonging("");
                    } else if(itemEntries.get(i).getBelonging().endsWith("," + belongingID)) {
                        itemEntries.get(i).setBelonging(itemEntries.get(i).getBelonging().substring(0, itemEntries.get(i).getBelonging().lastIndexOf("," + belongingID)));
                    } else if(itemEntries.get(i).getBelonging().startsWith(belongingID + ",")) {
                        itemEntries.get(i).setBelonging(itemEntries.get(i).getBelonging().replace(belongingID + ",", ""));
                    } else if(itemEntries.get(i).getBelonging().contains("," + belongingID + ",")) {
                        itemEntries.get(i).setBelonging(itemEntries.get(i).getBelonging().replace(belongingID + ",", ""));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            try {
                // Runs in finally so the file, already emptied by opening the stream, is rebuilt
                // from the parsed items even when the edit loop threw.
                xmlFileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n".getBytes());
                xmlFileOutputStream.write(("<" + listName + ">").getBytes());

                for (int i = 0; i < itemEntries.size(); i++) {
                    writeItemElement(xmlFileOutputStream, itemEntries.get(i).getName(), itemEntries.get(i).getPictureURL(),
                            itemEntries.get(i).getWarnings(), itemEntries.get(i).getDetails(), itemEntries.get(i).getCategory(),
                            itemEntries.get(i).getBelonging(), itemEntries.get(i).getNumber(), itemEntries.get(i).getId(), listName);
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                success = false;
            } finally {
                try {
                    // This nested finally writes the closing tag even when writing an item failed.
                    // Only this last stage shows the Snackbar.
                    xmlFileOutputStream.write("\n".getBytes());
                    xmlFileOutputStream.write(("</" + listName + ">").getBytes());
                    xmlFileOutputStream.flush();
                    xmlFileOutputStream.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    Snackbar.make(rootView, "Es trat ein Fehler während der Löschung auf!", Snackbar.LENGTH_LONG).show();
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Replaces an item by dropping the record with the same id and appending the new values at the
     * end, so the changed item moves to the last place: updating A in A, B, C gives B, C, A. If
     * rewriteWithoutItem returns null, the write below throws and the method returns false.
     */
    public static boolean updateItemFile(Context context, String directoryPath, String name, String pictureURL, String warnings,
                                         String details, String category, String number, String belonging, String id, String listName,
                                         View rootView) {
        try {
            FileOutputStream xmlFileOutputStream = rewriteWithoutItem(context, listName, directoryPath, id);
            writeItemElement(xmlFileOutputStream, name, pictureURL, warnings, details, category, belonging, number, id,
                    listName);

            xmlFileOutputStream.write("\n".getBytes());
            xmlFileOutputStream.write(("</" + listName + ">").getBytes());
            xmlFileOutputStream.flush();
            xmlFileOutputStream.close();
            return true;
        } catch (Exception ex) {
            Snackbar.make(rootView, "Es trat ein Fehler während der Veränderung auf!", Snackbar.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        return false;
    }
}
