/*
 * Shows a store overflow popup for the book held in a clicked view's tag. The popup's first item
 * is titled either as a free library add or as a buy with the price. Choosing the buy item adds
 * the book to the cart and refreshes the options menu of the context, which must be an Activity.
 * The currency symbol is read once at construction from the session, and an empty value falls back
 * to a string resource.
 */
package app.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.common.CartHelper;
import app.common.SessionUtility;

import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

public class StoreMenuClickListener implements View.OnClickListener {
    private Context context;
    private String currencySymbol;
    
    public StoreMenuClickListener(Context context) {
        this.context = context;
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        currencySymbol = sessionUtility.getCurrencySymbol();
        if (currencySymbol.isEmpty()) {
            currencySymbol = this.context.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must be a BookEntity; any other tag makes this cast fail.
        final BookEntity book = (BookEntity) view.getTag();
        PopupMenu popupMenu = new PopupMenu(context, view, Gravity.CENTER);
        android.view.MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_store, popupMenu.getMenu());
        // A price or MRP of exactly "0" counts as free. For example, price "199" with MRP "0"
        // still shows Add To Library.
        if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
            popupMenu.getMenu().getItem(0).setTitle("Add To Library");
        } else {
            popupMenu.getMenu().getItem(0).setTitle("Buy " + currencySymbol + " " + book.getPrice());
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_store_buy) {
                    CartHelper.addToCart(book, context, false);
                    ((Activity) context).invalidateOptionsMenu();
                }
                // Returning false reports that this listener did not consume the click.
                return false;
            }
        });
    }    
}
