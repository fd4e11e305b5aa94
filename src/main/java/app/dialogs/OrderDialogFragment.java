package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariantOld;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.spbmacademy.courses.R;

import java.util.ArrayList;
import java.util.List;

import app.common.AppUtils;
import app.common.SessionUtility;

/**
 * The cart: its items (kept in the session, so it outlives the screen), each with its price and a
 * remove button, the total, and checkout (a guest logs in first).
 */
public class OrderDialogFragment extends DialogFragment {
    private static OrderDialogFragment instance;
    private LinearLayout rows;
    private BookEntity plansOf;

    public static OrderDialogFragment getInstance() {
        if (instance == null)
            instance = new OrderDialogFragment();
        return instance;
    }

    private static SessionUtility session() {
        return SessionUtility.getInstance(ApplicationLevel.getInstance());
    }

    public List<ShoppingCartOrderEntity> getCartItems() {
        String items = session().getCartItems();
        List<ShoppingCartOrderEntity> list = items.isEmpty() ? null
                : new Gson().fromJson(items, new TypeToken<ArrayList<ShoppingCartOrderEntity>>() {}.getType());
        return list != null ? list : new ArrayList<>();
    }

    private void save(List<ShoppingCartOrderEntity> items) {
        session().saveCartItems(new Gson().toJson(items));
        if (rows != null)
            showRows();
    }

    public boolean isCartEmpty() {
        return getCartItems().isEmpty();
    }

    public void addItem(BookEntity book) {
        List<ShoppingCartOrderEntity> items = getCartItems();
        items.add(cartItem(book));
        save(items);
    }

    /** A store item as the cart keeps it. */
    public static ShoppingCartOrderEntity cartItem(BookEntity book) {
        ShoppingCartOrderEntity item = new ShoppingCartOrderEntity();
        item.setItemId(book.getBookId());
        item.setTitle(book.getTitle());
        item.setItemName(book.getTitle());
        item.setItemType(book.getProductType());
        item.setCourseType(book.getCourseType());
        item.setSubTotal(book.getPrice());
        item.setMrp(book.getMrp());
        item.setDiscount(book.getDiscount());
        item.setPriceWithoutTax(book.getPriceWithoutTax());
        item.setThumbnailUrl(book.getThumbnailUrl());
        item.setPublisher(book.getPublisher());
        item.setCategory(book.getCategory());
        item.setItemJsonObject(book.getBookJsonObject());
        return item;
    }

    /** The plans of an item in the cart (VariantPickerDialog); the one picked sets its price. Shown with the cart when it is not open. */
    public void showPricingPlans(BookEntity book) {
        if (!isAdded()) {
            plansOf = book;
            return;
        }
        VariantPickerDialog picker = VariantPickerDialog.Companion.createInstance();
        picker.setVariants(new ArrayList<>(book.getProductVariants()));
        picker.setVariantCallback(variant -> {
            if (variant != null) {
                ValidityVariantOld plan = variant.getValidityVariants().get(0);
                List<ShoppingCartOrderEntity> items = getCartItems();
                for (ShoppingCartOrderEntity item : items) {
                    if (item.getItemId().equals(book.getBookId())) {
                        item.setSubTotal(plan.getPrice());
                        item.setMrp(plan.getMrp());
                    }
                }
                save(items);
            }
            return kotlin.Unit.INSTANCE;
        });
        picker.show(getParentFragmentManager(), "variant_picker");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        rows.setPadding(pad, pad, pad, 0);
        showRows();
        return new AlertDialog.Builder(requireContext())
                .setTitle(app.getLocalizedString(R.string.view_cart, "view_cart"))
                .setView(rows)
                .setPositiveButton(app.getLocalizedString(R.string.checkout, "checkout"), (dialog, which) -> checkout())
                .setNegativeButton(app.getLocalizedString(R.string.close, "close"), null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (plansOf != null)
            showPricingPlans(plansOf);
        plansOf = null;
    }

    /** The screen's cart badge shows what the cart holds now. */
    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        rows = null;
        super.onDestroyView();
    }

    private void showRows() {
        rows.removeAllViews();
        String symbol = session().getCurrencySymbol();
        double total = 0;
        List<ShoppingCartOrderEntity> items = getCartItems();
        for (ShoppingCartOrderEntity item : items) {
            LinearLayout row = new LinearLayout(requireContext());
            TextView text = new TextView(requireContext());
            text.setText(item.getTitle() + "  " + symbol + item.getSubTotal());
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(requireContext());
            remove.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.remove, "remove"));
            remove.setOnClickListener(v -> remove(item.getItemId()));
            row.addView(remove);
            rows.addView(row);
            try {
                total += Double.parseDouble(item.getSubTotal());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        TextView totalText = new TextView(requireContext());
        totalText.setText(items.isEmpty() ? ApplicationLevel.getInstance().getLocalizedString(R.string.cartnoitems, "cartnoitems")
                : ApplicationLevel.getInstance().getLocalizedFormat(R.string.cart_total, "cart_total", symbol, total));
        rows.addView(totalText);
    }

    private void remove(String itemId) {
        List<ShoppingCartOrderEntity> items = getCartItems();
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).getItemId().equals(itemId))
                items.remove(i);
        save(items);
    }

    /** The cart's items go to billing; a guest logs in first and comes back to the cart. */
    private void checkout() {
        if (isCartEmpty())
            return;
        Intent intent;
        if (session().isLoggedIn()) {
            intent = new Intent(requireContext(), BillingDetailsActivity.class);
            intent.putExtra("ITEMS", new ArrayList<>(getCartItems()));
        } else {
            AppUtils.cartRedirect = true;
            intent = new Intent(requireContext(), LoginActivity.class);
            intent.putExtra("IS_CART_READY", "true");
            intent.putExtra("IS_SIGN_UP", AppUtils.isSignUp(requireContext()));
        }
        startActivity(intent);
    }
}
