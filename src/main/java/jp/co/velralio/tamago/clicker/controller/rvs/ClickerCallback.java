/*
 * Interface for a receiver of search result pages or search failures, exposing a readiness flag, a
 * UUID, title, URL and name.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.model.Page;

public interface ClickerCallback {
     boolean isReady();

     void onPage(Page page);

     void onSearchFailed(Exception exception);

     UUID getUuid();

     String getTitle();

     String getUrl();

     String getName();
}
