package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Message;

/**
 * Host of a LinkMessageHandler: receives the messages that its download callbacks post once the
 * host is resumed.
 */
public interface PageCollectionListener {

    void handleLinkMessage(Message msg);
}
