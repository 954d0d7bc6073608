package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 场景资源，静态数组为按引用计数共享的图片缓存
 */
public final class ResourceBank {
    public int index=0;
    public String label="";

    public static Image cachedImages[]=null;
    public static String[] cachedKeys=null;
    public static int[] cachedRefCounts=null;

    public String[] keys=null;
    public Image[] images=null;
    public short[][] layerA=null,layerB=null,layerC=null,layerD=null;

    /**
     * 释放用不到的资源
     */
    public final void releaseUnused(){
        images=null;//释放本地图片，方便gc回收
        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < cachedKeys.length; j++) {
                if (keys[i].equals(cachedKeys[j])) {
                    cachedRefCounts[j]--;
                    if (cachedRefCounts[j] == 0) {
                        //回收图片资源
                        String[] keys = new String[cachedImages.length - 1];
                        Image[] images = new Image[cachedImages.length - 1];
                        int[] refCounts = new int[cachedImages.length - 1];
                        int k = 0;
                        for (int l = 0; l < cachedKeys.length; l++) {
                            if (l == j) {
                                continue;
                            }
                            keys[k] = cachedKeys[l];
                            images[k] = cachedImages[l];
                            refCounts[k++] = cachedRefCounts[l];
                        }
                        cachedKeys = keys;
                        cachedImages = images;
                        cachedRefCounts = refCounts;
                    }
                    break;
                }
            }
        }
        System.gc();
    }


}
