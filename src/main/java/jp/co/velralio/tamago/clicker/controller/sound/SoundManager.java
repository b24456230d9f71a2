/*
 * Plays short feedback sounds through one shared SoundPool, keyed by the Constants.Feedback
 * values. init must run before loadSounds or play, because it creates the pool, the audio manager
 * and the id map. loadSounds maps SUCCESS and FAIL to loaded sample ids, and play scales the
 * volume by the current music stream level.
 */
package jp.co.velralio.tamago.clicker.controller.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * SoundPoolを利用して効果音を再生します。
 * 音量は端末の音楽ストリームの音量設定に連動します。
 */
public final class SoundManager {

    /**
     * The private constructor leaves getInstance as the only way to obtain the object.
     */
    private SoundManager() { }

    /**
     * コンテキスト。
     */
    private Context context;

    /**
     * インスタンス。
     */
    private static SoundManager instance;

    /**
     * サウンド プール。
     */
    private SoundPool soundPool;

    /**
     * サウンドIDs。
     */
    private SparseIntArray soundIds;

    /**
     * オーディオ マネージャー。
     */
    private AudioManager audioManager;

    /**
     * インスタンスを取得します。
     *
     * @return インスタンス。
     */
    public static synchronized SoundManager getInstance() {
        // Created lazily; because getInstance is synchronized, concurrent first callers still get
        // the same instance.
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * 効果音の再生を行います。
     *
     * @param id サウンドのID。
     */
    public final void play(int id) {
        // The cast to float comes before the division so the ratio is not truncated to 0; for
        // example, volume 6 of maximum 15 gives 0.4.
        float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC);
        // SparseIntArray.get returns 0 for an id with no loaded sound, such as Feedback.OTHER. The
        // call uses priority 1, no loop and normal rate.
        soundPool.play(soundIds.get(id), vol, vol, 1, 0, 1f);
    }

    /**
     * 初期化します。
     *
     * @param context コンテキスト。
     */
    public final void init(Context context) {
        this.context = context;
        // Allows up to 4 simultaneous streams on the music stream type; the last argument is the
        // sample-rate converter quality.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Calling init again replaces the pool and the map, which discards previously loaded
        // sample ids.
        soundIds = new SparseIntArray();
    }

    /**
     * 効果音を読み込み準備をします。
     */
    public final void loadSounds() {
        // load returns a sample id at once while decoding goes on in the background; the raw
        // resources are looked up by name.
        soundIds.put(Constants.Feedback.SUCCESS, soundPool.load(context, ResourceHelper.getResourceId(context, "zclicker_success", ResourceType.RAW), 1));
        soundIds.put(Constants.Feedback.FAIL, soundPool.load(context, ResourceHelper.getResourceId(context, "zclicker_fail", ResourceType.RAW), 1));
    }
}
