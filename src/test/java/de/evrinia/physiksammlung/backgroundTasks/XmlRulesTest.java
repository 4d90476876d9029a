/*
 * Tests ItemXmlParser and ItemXmlEditor on devices.xml in the app's files directory, which
 * writeList and device build record by record. The parser turns elements into ItemRecords. With
 * both of its flags set, it builds media URLs from each id and stores the next free id number;
 * with both flags false, records shows the raw values read back. The editor tests change the list
 * and then read it through the parser, so each one checks writing and reading together.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.evrinia.physiksammlung.AppTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ItemXmlParser and ItemXmlEditor: the lists the app reads and the administration writes. */
public class XmlRulesTest extends AppTest {

    @Test
    public void parserDerivesUrlsFromIdsAndNextIdNumber() throws Exception {
        // A comment before the root element is tolerated. Each record's picture, warnings and
        // details text is p, w and d, which the parsed URLs below ignore.
        writeList("<!-- list --><devices>" + device("Waage", "Mechanik", "E1,E2", "W-1", "G2")
                + device("Lupe", "Optik", "E3", "0", "G10") + "</devices>");
        List<ItemRecord> items = ItemXmlParser.parseItems(app, "device", "devices.xml", true, true);

        assertEquals(2, items.size());
        ItemRecord lupe = items.get(1);
        assertEquals("Lupe|Optik|E3|0|G10", lupe.getName() + "|" + lupe.getCategory() + "|" + lupe.getBelonging()
                + "|" + lupe.getNumber() + "|" + lupe.getId());
        String url = "https://collection-server.example/devices/";
        // URLs are built from the id: IMG_ plus id plus .jpg for photos and thumbnails, and PDF_
        // plus id plus .pdf for details and warnings, under the devices folder.
        assertEquals(url + "photos/IMG_G10.jpg", lupe.getPictureURL());
        assertEquals(url + "thumbnails/IMG_G10.jpg", lupe.getThumbnailsURL());
        assertEquals(url + "details/PDF_G10.pdf", lupe.getDetails());
        assertEquals(url + "warnings/PDF_G10.pdf", lupe.getWarnings());
        // The next id number is the highest numeric id part plus one: G2 and G10 give 10 + 1 = 11,
        // so ids compare as numbers, not as text.
        assertEquals(11, prefs.getInt("newItemIDNumber", 0));
    }

    @Test
    public void missingOrBrokenListKeepsWhatWasRead() throws Exception {
        // With no list file the result is empty and the next number starts at 1.
        assertTrue(ItemXmlParser.parseItems(app, "device", "devices.xml", true, true).isEmpty());
        assertEquals(1, prefs.getInt("newItemIDNumber", 0));

        // The list breaks off inside a second record. The first record read is kept, and G7 makes
        // the next number 8.
        writeList("<devices>" + device("Waage", "Mechanik", "E1", "0", "G7") + "<device><name>Lu");
        List<ItemRecord> items = ItemXmlParser.parseItems(app, "device", "devices.xml", true, true);
        assertEquals(1, items.size());
        assertEquals("Waage", items.get(0).getName());
        assertEquals(8, prefs.getInt("newItemIDNumber", 0));
    }

    @Test
    public void editorWritesWhatTheParserReadsBack() throws Exception {
        Files.copy(new File(docroot, "devices/devices.xml").toPath(), list().toPath());
        List<String> before = records();
        String dir = app.getFilesDir().getAbsolutePath();
        View view = new View(app);

        // Create appends G5, update rewrites G2 and moves it to the end after G5, and delete drops
        // G3; each returns true when it succeeds.
        assertTrue(ItemXmlEditor.createItemFile(app, dir, "Stativ", "p5", "w5", "d5", "Mechanik", "0", "", "G5", "devices", view));
        assertTrue(ItemXmlEditor.updateItemFile(app, dir, "Multimeter", "p2", "w2", "d2", "Messgeräte", "MG-8", "E3", "G2", "devices", view));
        assertTrue(ItemXmlEditor.deleteItem(app, dir, "devices", "G3", view));

        List<String> expected = new ArrayList<>();
        // Records 1 and 2 of the copied file are the ones updated and deleted, so only records 0
        // and 3 stay in place.
        expected.add(before.get(0));
        expected.add(before.get(3));
        // With both parser flags false, the stored values come back unchanged and thumbnailsURL
        // stays null.
        expected.add("[name=Stativ, pictureURL=p5, warnings=w5, details=d5, category=Mechanik, number=0, belonging=, id=G5, thumbnailsURL=null]");
        expected.add("[name=Multimeter, pictureURL=p2, warnings=w2, details=d2, category=Messgeräte, number=MG-8, belonging=E3, id=G2, thumbnailsURL=null]");
        assertEquals(expected, records());
    }

    @Test
    public void removeFromBelongingDropsOnlyThatId() throws Exception {
        writeList("<devices>" + device("A", "Optik", "E1", "0", "G1") + device("B", "Optik", "E1,E2", "0", "G2")
                + device("C", "Optik", "E2,E1,E3", "0", "G3") + device("D", "Optik", "E2,E11,E1", "0", "G4")
                + device("E", "Optik", "E11", "0", "G5") + "</devices>");

        // E1 is removed only as a whole comma-separated id. E11 stays, the neighbouring commas
        // close up, and a list holding only E1 becomes empty.
        assertTrue(ItemXmlEditor.removeFromBelonging(app, "devices", app.getFilesDir().getAbsolutePath(), "E1", new View(app)));

        List<String> belongings = new ArrayList<>();
        for (ItemRecord item : ItemXmlParser.parseItems(app, "device", "devices.xml", false, false)) {
            belongings.add(item.getBelonging());
        }
        assertEquals("[, E2, E2,E3, E2,E11, E11]", belongings.toString());
    }

    @Test
    public void editorReportsAFolderItCannotWrite() throws Exception {
        Files.copy(new File(docroot, "devices/devices.xml").toPath(), list().toPath());
        View view = Robolectric.buildActivity(AppCompatActivity.class).setup().get().findViewById(android.R.id.content);
        // A folder that does not exist in the files directory; each edit aimed there returns false
        // and puts its error message on screen.
        String missing = app.getFilesDir() + "/missing";

        assertFalse(ItemXmlEditor.deleteItem(app, missing, "devices", "G1", view));
        await(() -> texts(view.getRootView()).contains("Es trat ein Fehler während der Löschung auf!"));
        assertFalse(ItemXmlEditor.createItemFile(app, missing, "X", "p", "w", "d", "Optik", "0", "", "G9", "devices", view));
        await(() -> texts(view.getRootView()).contains("Es trat ein Fehler während der Erstellung auf!"));
        // The real list is untouched and still has the four records copied in.
        assertEquals(4, records().size());
    }

    @Test
    public void editorLeavesAListThatBreaksOff() throws Exception {
        // The second record's id, G8a, does not end in a number.
        writeList("<devices>" + device("Waage", "Mechanik", "E1", "0", "G7") + device("Lupe", "Optik", "E1", "0", "G8a")
                + device("Prisma", "Optik", "E1", "0", "G9") + "</devices>");
        byte[] before = Files.readAllBytes(list().toPath());
        View view = Robolectric.buildActivity(AppCompatActivity.class).setup().get().findViewById(android.R.id.content);
        String dir = app.getFilesDir().getAbsolutePath();

        assertFalse(ItemXmlEditor.deleteItem(app, dir, "devices", "G7", view));
        assertFalse(ItemXmlEditor.updateItemFile(app, dir, "Waage", "p", "w", "d", "Mechanik", "0", "", "G7", "devices", view));
        assertFalse(ItemXmlEditor.removeFromBelonging(app, "devices", dir, "E1", view));
        // Every edit returned false, and the file is still byte for byte what writeList wrote.
        assertArrayEquals(before, Files.readAllBytes(list().toPath()));
    }

    private File list() {
        return new File(app.getFilesDir(), "devices.xml");
    }

    private void writeList(String xml) throws Exception {
        // Prepends the XML declaration and writes UTF-8, so umlauts in names survive.
        Files.write(list().toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8"));
    }

    private static String device(String name, String category, String belonging, String number, String id) {
        // Every record gets the same picture, warnings and details text; only the arguments vary.
        return "\n<device>\n  <name>" + name + "</name>\n  <picture>p</picture>\n  <warnings>w</warnings>\n  <details>d</details>\n  <category>"
                + category + "</category>\n  <belonging>" + belonging + "</belonging>\n  <number>" + number + "</number>\n  <id>" + id + "</id>\n</device>";
    }

    private List<String> records() {
        List<String> records = new ArrayList<>();
        // Both flags are false so that the records compare raw values; toString gives the
        // bracketed field list the tests expect.
        for (ItemRecord item : ItemXmlParser.parseItems(app, "device", "devices.xml", false, false)) {
            records.add(item.toString());
        }
        return records;
    }
}
