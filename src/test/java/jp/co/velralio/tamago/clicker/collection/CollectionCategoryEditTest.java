/*
 * Renames and deletes a category through the dialogs a long press on its tile opens, after filing
 * one link each under "News" and "Sport". The edit helper long-presses a tile, taps a button of
 * the options dialog that appears and returns the dialog that button raises. Rename enforces a
 * non-blank name, refuses a name another category already has regardless of case, and trims what
 * it saves. Delete asks for confirmation and then takes the category out of both the grid and
 * CategoryStore, where findCategoryId answers -1 for a missing name.
 */
package jp.co.velralio.tamago.clicker.collection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A long-pressed category is renamed or deleted. */
@RunWith(RobolectricTestRunner.class)
public class CollectionCategoryEditTest {

    @Test
    public void longPressRenamesAndDeletesCategory() throws Exception {
        MainTabsActivity tabs = CollectionApp.start();
        List<Link> links = CollectionApp.savePage(tabs, "P1", "alpha", "beta");
        LinkCategoryStore.addLinkToCategory(tabs, "News", links.get(0), null);
        // One link each, so each tile shows a count of (1); News precedes Sport in the grid.
        LinkCategoryStore.addLinkToCategory(tabs, "Sport", links.get(1), null);
        FragmentActivity collection = CollectionApp.open(tabs);
        GridView grid = (GridView) AppDriver.view(collection, "zclicker_categoriesGridView");

        // A blank name cannot be saved; a name another category has, in any case, is refused.
        AlertDialog rename = edit(grid, 0, "zclicker_renameButton");
        // The rename dialog quotes the current name in its title and prefills the field with it.
        assertEquals("Rename \"News\"\nNews\nCancel\nSave\n", AppDriver.text(rename));
        EditText name = AppDriver.view(rename.getWindow().getDecorView(), "zclicker_categoryName");
        // A whitespace-only name leaves Save disabled.
        name.setText("  ");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // "sport" differs from the existing "Sport" only in case, yet Save raises the
        // duplicate-name error dialog.
        name.setText("sport");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals("A category with this name already exists.\nOK\n", AppDriver.text(CollectionApp.dialog()));
        CollectionApp.dialog().dismiss();

        // The rename is started again from a fresh long press before the second attempt.
        rename = edit(grid, 0, "zclicker_renameButton");
        ((EditText) AppDriver.view(rename.getWindow().getDecorView(), "zclicker_categoryName")).setText(" World ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        // Each tile shows its name and then its link count; World keeps News's link and its place
        // ahead of Sport.
        assertEquals("Collection\nRecent\nWorld\n(1)\nSport\n(1)\n", CollectionApp.text(tabs, collection));

        // Position 1 is now Sport.
        AlertDialog delete = edit(grid, 1, "zclicker_deleteButton");
        assertEquals("Delete \"Sport\"\nDelete the category \"Sport\" and its bookmarks?\nCancel\nDelete\n",
                AppDriver.text(delete));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals("Collection\nRecent\nWorld\n(1)\n", CollectionApp.text(tabs, collection));
        // Sport is gone because it was deleted, and News because it was renamed to World.
        assertEquals(-1, CategoryStore.findCategoryId(tabs, "Sport"));
        assertEquals(-1, CategoryStore.findCategoryId(tabs, "News"));
    }

    /** Long-presses the category tile and picks a button of the edit dialog; returns the next dialog. */
    private static AlertDialog edit(GridView grid, int position, String button) {
        // The options dialog's buttons are found in its window by id; the dialog showing after the
        // tap is cast to AlertDialog, so any other dialog type would throw.
        AppDriver.longPress(grid.getChildAt(position));
        Dialog options = CollectionApp.dialog();
        AppDriver.tap(AppDriver.view(options.getWindow().getDecorView(), button));
        return (AlertDialog) CollectionApp.dialog();
    }
}
