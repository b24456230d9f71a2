/*
 * Contract for turning one decoded response object into a Page.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import jp.co.velralio.tamago.clicker.model.Page;

public
interface PageParser {
    Page parse(Object jsonObject) throws Exception;
}
