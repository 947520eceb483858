/*
 * Describes a bundle by name, version and URL, whether it comes from a repository or is installed
 * locally, and orders entries by version. setUrl derives the name and version from the jar file
 * name. equals compares the name with the other object's toString. compareTo compares the numeric
 * version parts and ranks a -SNAPSHOT version above the same release.
 */
package com.caltalix.mgmt.modules.update;

public class RepositoryEntryDTO implements Comparable<RepositoryEntryDTO>{
    private static final String SEP="-";
    private static final String SNAPSHOT="-SNAPSHOT";

    private String name;
    private String version;
    
    private String url;
    
    public RepositoryEntryDTO() {
    }

    /**
     * For example, "repo/foo-1.2.0-SNAPSHOT.jar" leaves "foo-1.2.0-SNAPSHOT", which splits at the
     * first dash into name "foo" and version "1.2.0-SNAPSHOT". With no dash, name and version stay
     * unchanged.
     */
    public RepositoryEntryDTO setUrl(String fileName) {
        this.url = fileName;
        String [] filePathParts = fileName.split("/");
        fileName = filePathParts[filePathParts.length-1];
        fileName = fileName.replace(".jar", "");
        String[] sp = fileName.split(SEP, 2);
        if(sp.length>=2) {
            this.name =sp[0];
            this.version =sp[1];
        }
        return this;
    }
    
    @Override 
    public boolean equals(Object obj) {
        return name.equals(obj.toString());
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(RepositoryEntryDTO o) {
        if(version.equals(o.getVersion())) {
            return 0;
        }
        // "1.10" against "1.9" returns 1 because 10 > 9. "1.2-SNAPSHOT" against "1.2" has equal
        // parts after stripping the suffix, so the snapshot side wins. Each part goes through
        // Integer.valueOf, so a non-numeric part throws NumberFormatException.
        String vA = version.replace(SNAPSHOT, "");
        String nrA[] = vA.split("\\.");
        String vB = o.getVersion().replace(SNAPSHOT, "");
        String nrB[] = vB.split("\\.");
        
        for(int i=0; i< nrA.length; i++) {
            Integer ia = Integer.valueOf(nrA[i]);
            Integer ib = Integer.valueOf(nrB[i]);
            if(ia > ib) {
                return 1;
            }else if(ia<ib) {
                return -1;
            }
            
        }
        if(version.contains(SNAPSHOT)) {
            return 1;
        }else if(o.getVersion().contains(SNAPSHOT)) {
            return -1;
        }
        return 0;
    }
    
    public String getName() {
        return name;
    }

    public RepositoryEntryDTO setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RepositoryEntryDTO setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getUrl() {
        return url;
    }

}
