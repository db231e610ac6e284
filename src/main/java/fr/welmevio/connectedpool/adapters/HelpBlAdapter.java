/*
 * Builds a pairing help list with numbered tutorial steps at the top, followed by products
 * filtered by manufacturer type and optionally by IPX type, which the user taps to pick one.
 * notifyDataSetChanged rebuilds filteredProducts from the full products list, so until it is
 * called only the tutorial rows appear. Positions below typeTutoSize show tutorial steps, and
 * position typeTutoSize onward map to filteredProducts[position - typeTutoSize]. The first product
 * row also carries a title chosen from typesFilter and productCategory. A tap on a product row
 * calls HelpBlActivity.handleListClick with that product.
 */
package fr.welmevio.connectedpool.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;

public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle>> {
    private ArrayList<String> typesLabel = new ArrayList<>();
    private ArrayList<Product> products;
    /**
     * A subset of products rebuilt from scratch on every notifyDataSetChanged call.
     */
    private ArrayList<Product> filteredProducts;
    private ArrayList<Integer> typesFilter;
    private ArrayList<Integer> ipxTypesFilter;
    /**
     * The product with this serial number is left out of the list. Together with type 148 in
     * typesFilter, it also adds one tutorial step.
     */
    private Product deviceToReplace;
    private Product.ProductCategory productCategory;

    // Number of tutorial rows shown before the product rows
    private int typeTutoSize;
    private HelpBlActivity mContext;

    public HelpBlAdapter(HelpBlActivity context, int layoutResourceId, ArrayList<Product> products, ArrayList<Integer> typesFilter, ArrayList<Integer> ipxTypesFilter, Product deviceToReplace, Product.ProductCategory productCategory) {
        super(context, layoutResourceId);
        mContext = context;

        this.products = products;
        filteredProducts = new ArrayList<>();
        // Two steps by default, or three with the extra first step. For example, with three steps
        // and four matching products, getCount returns 7.
        typeTutoSize = 2;
        if (deviceToReplace != null && typesFilter != null && typesFilter.contains(148))
            typeTutoSize++;

        this.typesFilter = typesFilter;
        this.ipxTypesFilter = ipxTypesFilter;
        this.deviceToReplace = deviceToReplace;
        this.productCategory = productCategory;

        if (typesFilter != null) {
            for (int type : typesFilter)
                typesLabel.add(WFBLUtils.DonneLibelleManufacturerType(type));
        }

        if (this.ipxTypesFilter != null) {
            for (int type :
                    this.ipxTypesFilter) {
                typesLabel.add(WFBLUtils.DonneLibelleManufacturerType(type));
            }
        }
    }

    @Override
    public int getCount() {
        return filteredProducts.size() + typeTutoSize;
    }

    @Override
    public void notifyDataSetChanged() {
        // For each product and each filter type, a product is skipped when its serial number
        // matches deviceToReplace or its type differs. It is then added once for each IPX type it
        // matches, or added directly when no IPX filter is set. A product without ipxData is
        // therefore dropped whenever the IPX filter is non-empty. Product order is kept.
        filteredProducts.clear();
        for (Product product : products)
            for (int type : typesFilter) {
                if ((deviceToReplace != null && product.manufacturerData.getSN().equals(deviceToReplace.manufacturerData.getSN())) || product.manufacturerData.getType() != type) continue;
                if (ipxTypesFilter != null && !ipxTypesFilter.isEmpty()) {
                    for (int ipxType : ipxTypesFilter)
                        if (product.ipxData != null && product.ipxData.getmIpxType() == ipxType) {
                            filteredProducts.add(product);
                        }
                } else
                    filteredProducts.add(product);
            }

        // The superclass call notifies the ListView only after the list is rebuilt, so the new
        // getCount is read.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // convertView is not reused. Each call inflates one of two layouts, chosen by whether the
        // position falls in the tutorial range.
        LayoutInflater inflater = mContext.getLayoutInflater();

        if (position < typeTutoSize) {
            view = inflater.inflate(R.layout.help_listitem, parent, false);
            TextView titleTextView = view.findViewById(R.id.titleTextView);
            TextView numberTextView = view.findViewById(R.id.numberTextView);
            TextView didacTextView = view.findViewById(R.id.didacTextView);
            ImageView didacImageView = view.findViewById(R.id.didacImageView);

            titleTextView.setVisibility(View.GONE);
            // The step number is position + 1, so it counts the extra first step when that step is
            // present.
            numberTextView.setText((String.valueOf(position + 1) + "."));

            // Replacing this device type adds a first step, shifting the others by one
            boolean isDemaBl = false;
            if (deviceToReplace != null && typesFilter.contains(148)) {
                isDemaBl = true;
                if (position == 0) {
                    didacImageView.setBackgroundResource(0);
                    didacTextView.setText(R.string.extractTheBatteriesOfTheFormerConnectedAnalyzer);
                }
            }

            // When the extra step applies, the index is shifted down by one, so position 1 shows
            // the case 0 content (the Bluetooth image and relayGuide1). Position 0 then gives an
            // index of -1, which matches no case, so the text set above remains.
            switch (position - ((isDemaBl) ? 1 : 0)) {
                case 0:
                    didacImageView.setBackgroundResource(R.drawable.settings_bluetooth);
                    didacTextView.setText(R.string.relayGuide1);
                    break;

                case 1:
                    didacImageView.setBackgroundResource(0);

                    // Only the first match in this chain applies, so the order of checks decides
                    // the text when typesFilter holds several types.
                    if (typesFilter.contains(CtesWFBL.MTYPE_LRBSTCOMPACT_EU)) {
                        didacTextView.setText(R.string.controllerGuide2);
                    } else if (typesFilter.contains(148) || typesFilter.contains(CtesWFBL.MTYPE_LRPS_WAN)) {
                        didacTextView.setText(R.string.putTheBatteriesInTheFloatingAnalyzer);
                    } else if (typesFilter.contains(CtesWFBL.MTYPE_LRPC_EU)) {
                        didacTextView.setText(R.string.controllerGuide2);
                    } else if (typesFilter.contains(CtesWFBL.MTYPE_LRPR_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPR_US)) {
                        didacTextView.setText(R.string.putTheBatteryInThePressureAnalyzer);
                    } else
                        didacTextView.setText(R.string.controllerGuide2);


                    break;

                case 2:
                    didacImageView.setBackgroundResource(0);
                    if (typesFilter.contains(CtesWFBL.MTYPE_LRBSTCOMPACT_EU))
                        didacTextView.setText(R.string.relayGuide3);
                    else if (typesFilter.contains(148) || typesFilter.contains(CtesWFBL.MTYPE_LRPS_WAN)) {
                        didacTextView.setText(R.string.extractTheBatteriesHolder);
                    }
                    break;

                case 3:
                    didacImageView.setBackgroundResource(0);
                    if (typesFilter.contains(148) || typesFilter.contains(CtesWFBL.MTYPE_LRPS_WAN)) {
                        didacTextView.setText(R.string.installTheFourBatteriesRespectingThePlusAndMinusSigns);
                    }
                    break;
            }
        } else {
            view = inflater.inflate(R.layout.help_listitem_bl, parent, false);
            TextView titleTextView = view.findViewById(R.id.titleTextView);
            TextView nameTextView = view.findViewById(R.id.nameTextView);
            ImageView rssiImageView = view.findViewById(R.id.rssiImageView);
            View container = view.findViewById(R.id.container);

            // The title is shown only on the first product row. With an empty filteredProducts
            // list, getCount stops before this position, so no title appears.
            if (position == typeTutoSize) {
                // distributionBoard is checked first and takes priority over the type checks. The
                // final productCategory branch covers other categories when no type matches, and
                // if nothing matches, the layout's own text remains.
                if (productCategory != null && productCategory == Product.ProductCategory.distributionBoard) {
                    titleTextView.setText(mContext.getString(R.string.selectTheX, productCategory.getDisplayName()));
                } else if (typesFilter.contains(CtesWFBL.MTYPE_LRBSTCOMPACT_EU)) {
                    titleTextView.setText(mContext.getString(R.string.selectYourRelay));
                } else if (typesFilter.contains(148) || typesFilter.contains(CtesWFBL.MTYPE_LRPG_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPG2_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPS_WAN)) {
                    titleTextView.setText(mContext.getString(R.string.selectYourConnectedAnalyzer));
                } else if (typesFilter.contains(CtesWFBL.MTYPE_LRMPC_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPC_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPC_VS_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPC_VS2_EU) || typesFilter.contains(CtesWFBL.MTYPE_BLPC)) {
                    titleTextView.setText(mContext.getString(R.string.selectYourConnectedPoolTimer));
                } else if (typesFilter.contains(CtesWFBL.MTYPE_LRPR_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRPR_US)) {
                    titleTextView.setText(mContext.getString(R.string.selectYourPressureAnalyzer));
                } else if (typesFilter.contains(CtesWFBL.MTYPE_LRPB_LT_EU)) {
                    titleTextView.setText(mContext.getString(R.string.selectTheOAssistIn));
                } else if (typesFilter.contains(CtesWFBL.MTYPE_LROL_EU) || typesFilter.contains(CtesWFBL.MTYPE_LROL_US)
                        || typesFilter.contains(CtesWFBL.MTYPE_LRLIGHT_EU) || typesFilter.contains(CtesWFBL.MTYPE_LRLIGHT_US)) {
                    titleTextView.setText(mContext.getString(R.string.selectYourLightingController));
                } else if (productCategory != null) {
                    titleTextView.setText(mContext.getString(R.string.selectTheX, productCategory.getDisplayName()));
                }

                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            if (position - typeTutoSize < filteredProducts.size()) {
                final Product product = filteredProducts.get(position - typeTutoSize);
                int textColor = ContextCompat.getColor(mContext, R.color.blackcolor);

                // The product's own name is set first and is then replaced by the cached device's
                // name whenever DataManager has a cache entry for this product.
                nameTextView.setText(product.generalData.getName());
                nameTextView.setTextColor(textColor);

                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    nameTextView.setText(DataManager.getInstance().getDeviceCache(product).generalData.getName());
                }

                // The signal icon is found by name. For example, an rssi of 3 looks up the
                // drawable resource "rssi3" in this package.
                String drawableResourceName = String.format(Locale.FRANCE, "rssi%d", product.generalData.getRssi());
                int resourceId = mContext.getResources().getIdentifier(drawableResourceName, "drawable", mContext.getPackageName());
                rssiImageView.setImageDrawable(ContextCompat.getDrawable(mContext, resourceId));

                // The listener captures this row's product, so a tap reports the product that was
                // bound to this view.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.handleListClick(product);
                    }
                });
            }
        }

        return view;
    }


}
