package app.store.core.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.core.model.PaymentGateway;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.utils.PicassoProvider;
import com.qualaro.widget.other.FontTextView;

import java.util.List;

/**
 * Payment gateway rows: logo and name. Tapping a row opens the gateway's payment page for the
 * order in BrowserActivity, which watches for the payment system's success and failure pages.
 */
public class GatewayAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<PaymentGateway> gateways;

    public GatewayAdapter(Context context, List<PaymentGateway> gateways) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.gateways = gateways;
    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public Object getItem(int position) {
        return gateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_gateway, parent, false);
        }
        final PaymentGateway gateway = gateways.get(position);
        ((FontTextView) view.findViewById(R.id.gateway_name)).setText(gateway.getName());
        ImageView logo = view.findViewById(R.id.gateway_logo);
        if (gateway.getLogo().length() > 0) {
            PicassoProvider.getPicasso(context).load(gateway.getLogo()).into(logo);
        }
        view.setOnClickListener(v -> {
            // The payment page is the base gateway URL joined with the gateway's path, for the
            // order id the payment system returned.
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", gateway.getGateway() + gateway.getPath() + "?orderid=" + gateway.getPaymentId());
            intent.putExtra("screenName", gateway.getName());
            context.startActivity(intent);
        });
        return view;
    }
}
