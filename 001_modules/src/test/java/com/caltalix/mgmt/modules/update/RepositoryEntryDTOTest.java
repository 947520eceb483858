/*
 * Checks that a repository entry built from a jar URL alone gets its name and version from the
 * file name and keeps the URL as given. It also checks that entries order by version, with numeric
 * parts compared as numbers and a -SNAPSHOT version comparing greater than the same release.
 */
package com.caltalix.mgmt.modules.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RepositoryEntryDTOTest {

    /**
     * Only the URL is set, so every name and version the tests read is derived from the jar's file
     * name.
     */
    private static RepositoryEntryDTO entry(String version) {
        return new RepositoryEntryDTO().setUrl("http://repo.test/bundles/com.caltalix.mgmt.timer-" + version + ".jar");
    }

    @Test
    public void takesNameAndVersionFromTheFileName() {
        RepositoryEntryDTO entry = entry("1.0.1-SNAPSHOT");
        assertEquals("com.caltalix.mgmt.timer", entry.getName());
        assertEquals("1.0.1-SNAPSHOT", entry.getVersion());
        assertEquals("http://repo.test/bundles/com.caltalix.mgmt.timer-1.0.1-SNAPSHOT.jar", entry.getUrl());
    }

    @Test
    public void ordersByVersion() {
        // Here 1.2.0 sorts before 1.10.0, so the parts are compared as numbers; compared as text,
        // "1.10" would sort first.
        assertTrue(entry("1.2.0").compareTo(entry("1.10.0")) < 0);
        assertTrue(entry("2.0.0").compareTo(entry("1.10.0")) > 0);
        assertTrue(entry("1.2.0-SNAPSHOT").compareTo(entry("1.2.0")) > 0);
        assertTrue(entry("1.2.0").compareTo(entry("1.2.0-SNAPSHOT")) < 0);
        assertEquals(0, entry("1.2.0").compareTo(entry("1.2.0")));
    }

}
