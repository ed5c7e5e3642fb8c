package com.oblenix.oblenix.activity.for_paperwork;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.PaperworkService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Second step of the paperwork flow. It lists the core services that the services response
 * (the "data" extra, fetched by fetch_paperwork_services_by_location before ChooseNationalityActivity)
 * holds for the chosen "nationality" key, and opens ChooseExtraServiceActivity for the tapped one.
 * The response is read as {"HK-Filipino": {"core_services": [...], "extra_services": [...],
 * "special_services": [...], "price_currency": "HK"}, "HK-Indonesian": {...}}: the nationality's
 * object goes on as "data", the whole response as "all_data".
 */
public class ChooseServiceActivity extends AppCompatActivity {

    private String nationality, allData;
    private JSONObject obj;
    private int user_id = -1;
    private boolean isSubmit;
    private boolean isChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);

        nationality = getIntent().getStringExtra("nationality");
        allData = getIntent().getStringExtra("data");
        user_id = getIntent().getIntExtra("user_id", -1);
        // Defaults to true, as in the other paperwork screens.
        isSubmit = getIntent().getBooleanExtra("isSubmit", true);
        isChinese = Locale.getDefault().getLanguage().contains("zh");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(isSubmit ? R.string.choose_service : R.string.view_services);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        ArrayAdapter<PaperworkService> adapter = new ArrayAdapter<PaperworkService>(this, R.layout.item_paperwork_service) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_paperwork_service, parent, false);
                PaperworkService s = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(titleOf(s));
                ((TextView) view.findViewById(R.id.price)).setText(
                        (s.getPrice_currecy() == null ? obj.optString("price_currency") : s.getPrice_currecy()) + "$ " + priceOf(s));
                return view;
            }
        };

        // A missing or malformed response, or a nationality it does not list, leaves the list
        // empty with a message.
        try {
            obj = new JSONObject(allData).getJSONObject(nationality);
            JSONArray services = obj.getJSONArray("core_services");
            for (int i = 0; i < services.length(); i++) {
                adapter.add(new Gson().fromJson(services.getJSONObject(i).toString(), PaperworkService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adapter.isEmpty()) {
            Toast.makeText(this, R.string.no_service_found, Toast.LENGTH_LONG).show();
        }

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PaperworkService s = (PaperworkService) parent.getItemAtPosition(position);
                Intent intent = new Intent(ChooseServiceActivity.this, ChooseExtraServiceActivity.class);
                intent.putExtra("nationality", nationality);
                intent.putExtra("data", obj.toString());
                intent.putExtra("all_data", allData);
                intent.putExtra("service_id", s.getId());
                intent.putExtra("service_name", titleOf(s));
                intent.putExtra("service_price", priceOf(s));
                intent.putExtra("user_id", user_id);
                intent.putExtra("isSubmit", isSubmit);
                // Same codes as ChooseNationalityActivity: 1012 submits, 1013 only views.
                startActivityForResult(intent, isSubmit ? 1012 : 1013);
            }
        });
    }

    /** "Parent (Child)" when the service has a parent, as ConfirmOrderActivity shows it. */
    private String titleOf(PaperworkService s) {
        String t = isChinese ? s.getTitle_zh() : s.getTitle();
        String p = isChinese ? s.getParent_title_zh() : s.getParent_title();
        return p == null ? t : p + " (" + t + ")";
    }

    /** The price is a boxed Integer; a missing one counts as 0. */
    private int priceOf(PaperworkService s) {
        return s.getPrice() == null ? 0 : s.getPrice();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A made order (101, with the Paperwork in "data") and the end of the view-only flow
        // (1014) both go back up to ChooseNationalityActivity; anything else keeps the list open.
        if (requestCode == 1012 && resultCode == 101) {
            setResult(101, data);
            finish();
        } else if (requestCode == 1013 && resultCode == 1014) {
            setResult(1014);
            finish();
        }
    }
}
