// Stand-in for the app updater library's update-file format enum, which no registry serves in a
// fitting release. A small stand-in written from this app's calls: XML is the only format.
package com.github.a.a.a;

/**
 * Only XML here; the library also reads JSON and other sources.
 */
public enum d {
    XML
}
