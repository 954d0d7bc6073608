/*
 * Holds one scene's image keys, images and short tables, and returns the scene's share of a static
 * image cache kept as three parallel arrays of key, image and reference count. releaseUnused drops
 * the scene's own image array, decrements the count of each cache entry whose key the scene lists,
 * and removes an entry that reaches zero by copying the others into arrays one shorter.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 场景资源，静态数组为按引用计数共享的图片缓存
 */
public final class ResourceBank {
    public int refCount=0;
    public String label="";

    public static Image cachedImages[]=null;
    public static String[] cachedKeys=null;
    public static int[] cachedRefCounts=null;

    public String[] keys=null;
    public Image[] images=null;
    public short[][] regions=null,parts=null,frames=null,sequences=null;

    /**
     * 释放用不到的资源
     */
    public final void releaseUnused(){
        images=null;//释放本地图片，方便gc回收
        // keys and all three cache arrays must be non-null here, and the cache arrays must have
        // equal length; a key listed twice is decremented twice.
        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < cachedKeys.length; j++) {
                if (keys[i].equals(cachedKeys[j])) {
                    // Only the first matching cache entry is touched, because of the break below.
                    cachedRefCounts[j]--;
                    if (cachedRefCounts[j] == 0) {
                        //回收图片资源
                        String[] newKeys = new String[cachedImages.length - 1];
                        Image[] newImages = new Image[cachedImages.length - 1];
                        int[] newRefCounts = new int[cachedImages.length - 1];
                        int k = 0;
                        for (int l = 0; l < cachedKeys.length; l++) {
                            if (l == j) {
                                continue;
                            }
                            newKeys[k] = cachedKeys[l];
                            newImages[k] = cachedImages[l];
                            newRefCounts[k++] = cachedRefCounts[l];
                        }
                        cachedKeys = newKeys;
                        cachedImages = newImages;
                        cachedRefCounts = newRefCounts;
                    }
                    break;
                }
            }
        }
        System.gc();
    }


}
