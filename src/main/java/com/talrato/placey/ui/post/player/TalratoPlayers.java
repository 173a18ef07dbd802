package com.talrato.placey.ui.post.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The feed's two players: the focused page plays on one while the next page's video preloads on
 * the other. Moving the focus to another page swaps their roles.
 */
public class TalratoPlayers {

    /** Who hears page changes made while a page's menu is open. */
    public static class Presenter {
        public Function1<Integer, Unit> onPageChange;
    }

    private static TalratoPlayers instance;
    private final PlayerPool pool = PlayerPool.getInstance();
    private final Presenter presenter = new Presenter();
    private int focus = -1;
    private int playerPosition = 0;

    public static synchronized TalratoPlayers getInstance() {
        if (instance == null) instance = new TalratoPlayers();
        return instance;
    }

    public Presenter getPresenter() { return presenter; }

    public PlayerPool getPlayerPool() { return pool; }

    /** The page index that has the focus (-1: none). */
    public int getFocus() { return focus; }

    public int getFocusedPage() { return focus; }

    public int getPageIndex() { return focus; }

    public void setPageIndex(int pageIndex) {
        if (pageIndex != focus && focus != -1) playerPosition = 1 - playerPosition;
        focus = pageIndex;
    }

    public int getPlayerPosition() { return playerPosition; }

    public int positionOf(VideoPlayer player) { return pool.indexOf(player); }

    public VideoPlayer getFocusPlayer() { return pool.get(playerPosition); }

    public VideoPlayer getPlayer() { return getFocusPlayer(); }

    public VideoPlayer getCurrentPlayer() { return getFocusPlayer(); }

    public VideoPlayer current() { return getFocusPlayer(); }

    public VideoPlayer getNextPlayer() { return pool.get(1 - playerPosition); }

    public void pauseAll() { pool.pauseAll(); }

    /** Stops the focused player and drops its video. */
    public void release() {
        VideoPlayer player = getFocusPlayer();
        player.stop();
        player.reset();
    }
}
