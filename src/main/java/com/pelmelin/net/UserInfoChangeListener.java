/*
 * Callback methods, one per user value that can change, such as coins, win count and points.
 */
package com.pelmelin.net;

public interface UserInfoChangeListener {
    public void onCoinsChanged();
    public void onWinCountChanged();
    public void onNewMsgChanged();
    public void onPointsChanged();
    public void onWinPointsChanged();
    public void onLbPosChanged();
}
