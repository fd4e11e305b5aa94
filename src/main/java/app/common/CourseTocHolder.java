/*
 * Keeps one shared course table-of-contents list per cache key. getInstance returns the same
 * holder while the key is unchanged, and creates a new, empty holder when a different key arrives,
 * which drops the old list. Callers then read or set the list on whichever holder they get back.
 */
package app.common;

import com.galridex.reader.entities.CourseTocParent;

import java.util.List;

public class CourseTocHolder {

    private static CourseTocHolder instance = null;
    private List<CourseTocParent> tocList;
    private static String cachedKey;

    public static CourseTocHolder getInstance(String cacheKey){
        if(instance == null || !cachedKey.equals(cacheKey)){
            cachedKey = cacheKey;
            instance = new CourseTocHolder();
        }
        return instance;
    }

    public List<CourseTocParent> getTocList() {
        return tocList;
    }

    public void setTocList(List<CourseTocParent> tocList) {
        this.tocList = tocList;
    }
}
