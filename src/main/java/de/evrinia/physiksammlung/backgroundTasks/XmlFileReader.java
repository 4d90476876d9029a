/*
 * Reads a list file from app storage into one string, which createItemFile writes back with a new
 * item appended.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

//Hauptzweck ist Ausgabe als String
class XmlFileReader {
    static public String readFileText(Context context, String listName) {
        StringBuilder xmlTextStringBuilder = new StringBuilder();

        try (FileInputStream xmlFileInputStream = context.openFileInput(listName + ".xml");
             BufferedReader xmlBufferedReader = new BufferedReader(new InputStreamReader(xmlFileInputStream))) {
            String xmlLine = "";

            // readLine drops line endings and each line gets "\n" back, so "\r\n" becomes "\n" and
            // a last line without a newline gains one.
            while((xmlLine = xmlBufferedReader.readLine()) != null) {
                xmlTextStringBuilder.append(xmlLine);
                xmlTextStringBuilder.append("\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // On a read error the text read so far is returned, and an empty string when the file
        // can't be opened.
        return xmlTextStringBuilder.toString();
    }
}
