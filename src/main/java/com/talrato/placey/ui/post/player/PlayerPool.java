package com.talrato.placey.ui.post.player;

import android.view.View;


import java.util.ArrayList;
import java.util.List;

/** The players the feed pages share: one shows the focused page, the next preloads. */
public class PlayerPool {
    private static PlayerPool instance;
    private final List<VideoPlayer> players = new ArrayList<>();

    public static synchronized PlayerPool getInstance() {
        if (instance == null) instance = new PlayerPool();
        return instance;
    }

    /** A player from the pool for a page outside the feed (the third one, made on first use): the feed's two keep their pages' listeners. */
    public VideoPlayer obtainPlayer() {
        return get(2);
    }

    VideoPlayer get(int index) {
        while (players.size() <= index) players.add(new VideoPlayer(null, 4096 + players.size()));
        return players.get(index);
    }

    int indexOf(VideoPlayer player) {
        return players.indexOf(player);
    }

    /** Shows the focused player on the page held in container. */
    public void bindContainer(View container) {
        TalratoPlayers.getInstance().getFocusPlayer().bindView(container);
    }

    void pauseAll() {
        for (VideoPlayer p : players) p.pause();
    }
}
