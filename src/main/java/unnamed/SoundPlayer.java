/*
 * Plays one sound resource from /sound/ through a media Player. load creates, realizes and
 * prefetches it with a loop count and the stored volume; start and stop switch playing; stop also
 * deallocates and closes the player, so load must run again before the next start. As its own
 * listener, an error event starts a thread that waits, stops, waits again, reloads with endless
 * looping and restarts.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音处理
 */
public final class SoundPlayer implements PlayerListener{
    /**
     * Null before load and after stop.
     */
    private Player player=null;
    /**
     * Applied at each load; VolumeControl levels run from 0 to 100.
     */
    private int volume=100;//操作VolumeControl需要
    /**
     * Guards against starting twice or stopping a player that is not playing.
     */
    private boolean playing=false;
    public String soundName="";//加载音乐时不要加路径

    /**
     * 加载/sound/下的声音文件，格式由PlayerProfile.soundFormat决定
     *
     * @param loop int
     */
    public final void load(int loop) {
        //格式有限
        String type[] = {"audio/midi", "audio/mpeg"};

        try {
            // soundFormat 0 selects MIDI and 1 MPEG; any other value throws inside the try and is
            // caught below.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + this.soundName), type[PlayerProfile.soundFormat]);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop);//设置播放次数
            setVolume(volume);
        }catch(Exception ex) {
                ex.printStackTrace();
        }
    }

    public final void start(){
        // playing is set true even if player.start throws.
        if(player==null||playing)return;

        try{
            player.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        playing=true;
    }

    /**
     * 停止播放并释放播放器
     */
    public final void stop(){
        // A player that was loaded but never started is not released by stop.
        if(player==null||!playing)return;

        try {
            player.stop();
        }
        catch (MediaException me) {
            me.printStackTrace();
        }
        this.release();
        playing=false;
    }

    private void release(){
        if (player == null){
            return;
        }
        // Frees its resources, then closes it, then drops the reference so start and stop become
        // no-ops until the next load.
        player.deallocate();
        player.close();
        player = null;
    }

    /**
     * 调整音量
     *
     * @param level int
     */
    private void setVolume(int level) {
        try {
            // A player without this control returns null, and the resulting exception is caught.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(level);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 出错时在新线程中等待一秒后停止，再等待一秒后重新循环播放
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Compared in lower case against the ERROR event name; other events are ignored.
        if (event.toLowerCase().equals("error")) {
            new Thread(new Runnable() {

                public SoundPlayer owner=null;{
                    owner=SoundPlayer.this ;}
                public final void run() {
                   try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    owner.stop();
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reloads the same soundName with -1, so it loops without end whatever loop
                    // count was first given.
                    owner.load(-1);
                    owner.start();
                                    }
            }).start();
        }
    }


}
