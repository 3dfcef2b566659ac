/*
 * Fetches the signed-in user's survey and order cards from the server and shows them in a
 * horizontally scrolling list. The radio group picks "new assignment" or "in-progress" work.
 * onCreateView wires the views and listeners, then calls getList. getList posts a JSON request for
 * page page_index of 80 items and replaces the adapter's list with the page it gets back.
 * page_index and adapter.list are shared: the filter change, the scroll-end check, the
 * pull-to-refresh and the network callbacks all read or change them. The adapter picks one of two
 * card layouts by whether order_id is null. Its buttons open detail screens through
 * resultLauncher, and any return from them reloads the current page.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.GetRetrofitData;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.model.Survey;
import com.brivafen.sitetracker.utils.Urls;
import com.brivafen.sitetracker.utils.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyHomeFragment extends Fragment {

    RecyclerView rv_survey;
    LinearLayoutManager layoutManager;
    SurveyAdapter adapter;
    TextView tv_count;
    RadioGroup rg_filter;

    /**
     * Zero-based page number sent as page_index. It is reset to 0 on a filter change, raised when
     * the last card is reached, and lowered again when a later page comes back empty or the
     * request fails.
     */
    int page_index = 0;
    SwipeRefreshLayout srl;
    /**
     * One launcher serves every card's buttons, and its callback reloads the list whatever result
     * code comes back.
     */
    ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_survey_home, container, false);
        tv_count = v.findViewById(R.id.tv_count);
        rg_filter = v.findViewById(R.id.rg_filter);
        rg_filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {


                // Starts the new filter from page 0 with an empty list before the request. Without
                // this, the next reply would ask for an old page number under the new filter.
                page_index = 0;
                adapter.list.clear();
                adapter.notifyDataSetChanged();

                // Both branches make the same call, because getList reads the checked button
                // itself to set project_status. A checked id other than these two clears the list
                // without reloading.
                if (rg_filter.getCheckedRadioButtonId() == R.id.rb_new) {
                    getList();
                } else if (rg_filter.getCheckedRadioButtonId() == R.id.rb_progress) {
                    getList();
                }


            }
        });
        rv_survey = v.findViewById(R.id.rv_survey);
        srl = v.findViewById(R.id.srl);
        // The list scrolls horizontally, so "last visible" below means the rightmost card on
        // screen.
        layoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_survey.setLayoutManager(layoutManager);
        adapter = new SurveyAdapter(new ArrayList<>());
        rv_survey.setAdapter(adapter);
        rv_survey.setHasFixedSize(false);
        adapter.notifyDataSetChanged();

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is turned off here and getList turns it back on at its start.
                // page_index is not reset, so a pull reloads the page currently shown.
                srl.setRefreshing(false);
                getList();
            }
        });
        resultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        getList();

                    }
                });
        rv_survey.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Converts the zero-based position to a count shown to the user. For example, last
                // visible position 4 with 80 cards gives "ORDERS 5/80". When nothing is visible,
                // the position is -1 and the label reads 0.
                int lastShown = layoutManager.findLastVisibleItemPosition() + 1;
                tv_count.setText("ORDERS " + lastShown + "/" + adapter.list.size());
                // srl.isRefreshing() is true while a getList request is in flight, so this guard
                // keeps a settled scroll from asking for another page until the current reply
                // arrives.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !srl.isRefreshing() && adapter.list.size() > 0) {
                    int pos_last = layoutManager.findLastVisibleItemPosition();
                    int numItems = layoutManager.getItemCount();
                    // Reaching the final card asks for the next page under the current filter.
                    if (pos_last >= numItems - 1) {
                        page_index++;

                        if (rg_filter.getCheckedRadioButtonId() == R.id.rb_new) {
                            getList();
                        } else if (rg_filter.getCheckedRadioButtonId() == R.id.rb_progress) {
                            getList();
                        }

                    }
                }
            }
        });

        getList();

        return v;
    }


    /**
     * Builds the request from the stored token, status 1, the filter's project_status, page_index
     * and a page size of 80, then posts it to URL_PROJECT_LIST. When the filter matches neither
     * button, project_status is left out. A JSONException while building is printed, and whatever
     * was put so far is still sent.
     */
    public void getList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppPreference.getTokenKey(requireContext()));

            jsonObject.put("status", 1);
            if (rg_filter.getCheckedRadioButtonId() == R.id.rb_new) {
                jsonObject.put("project_status", "new assignment");

            } else if (rg_filter.getCheckedRadioButtonId() == R.id.rb_progress) {
                jsonObject.put("project_status", "in-progress");

            }
            jsonObject.put("page_index", page_index);
            jsonObject.put("page_size", 80);
            Log.e("request", jsonObject.toString());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Marks the request as in flight. The scroll listener checks this flag, and the callbacks
        // below clear it.
        srl.setRefreshing(true);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                (jsonObject.toString())
        );

        // The call goes through the shared RetrofitClient instance and the GetRetrofitData
        // interface's generic POST method, and returns the raw body for manual JSON parsing.
        Call<ResponseBody> call = RetrofitClient
                .getInstance(requireContext())
                .create(GetRetrofitData.class)
                .getPostBody(Urls.URL_PROJECT_LIST, requestBody);


        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views and the adapter directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // The spinner is cleared first so it stops even if reading or parsing the body
                    // throws below.
                    srl.setRefreshing(false);
                    // A non-2xx response has no body, so the exception from this line lands in the
                    // catch. That leaves the cards and page_index as they were.
                    String res = response.body().string();
                    Log.e("response list", res);
                    JSONObject jsonResponse = new JSONObject(res);
                    // When the server's status is false, the current cards stay as they are.
                    if (jsonResponse.getBoolean("status")) {
                        Type listType = new TypeToken<List<Survey>>() {
                        }.getType();
                        ArrayList<Survey> list = new Gson().fromJson(jsonResponse.getJSONArray("data").toString(), listType);
                        // An empty page past the first steps page_index back, so the next request
                        // asks for the last page that held data, and its cards stay.
                        if (list.size() == 0 && page_index > 0) {
                            page_index--;
                            return;
                        }
                        // The new page replaces the cards instead of adding to them. For example,
                        // reaching the end of page 0 loads page 1, and its items take the place of
                        // page 0's 80 cards.
                        adapter.list.clear();
                        for (int a = 0; a < list.size(); a++) {
                            adapter.list.add(list.get(a));
                        }
                        adapter.notifyDataSetChanged();
                        // The label restarts at the first card, and an empty first page shows
                        // "ORDERS 0/0".
                        if (adapter.list.size() > 0) {
                            tv_count.setText("ORDERS 1/" + adapter.list.size());
                        } else {
                            tv_count.setText("ORDERS 0/" + adapter.list.size());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Undoes the increment made at scroll end, so the next scroll asks for the same
                // page again. Page 0 is never lowered below zero.
                if (page_index > 0) {
                    page_index--;
                }
                srl.setRefreshing(false);
            }
        });

    }

    /**
     * An inner, non-static class, so binding can use the fragment's requireContext, startActivity
     * and resultLauncher. Its list is changed directly by the fragment, which then calls
     * notifyDataSetChanged.
     */
    public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.MyViewHolder> {

        ArrayList<Survey> list;

        @Override
        public int getItemCount() {
            return list.size();
        }

        public SurveyAdapter(ArrayList<Survey> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // Holders are not reused across positions. Views set only in some branches below, such
            // as iv_info's visibility and tv_days2's text, therefore start from their layout
            // defaults for each card.
            holder.setIsRecyclable(false);
            Survey survey = list.get(position);
            holder.tv_order_id.setText(survey.WorkId);

            // Each non-empty part is followed by ", ". For example, site_address "A" and city "B"
            // give "A, B, ", which the trim and cut below turn into "A, B", and pincode 5 then
            // makes it "A, B 5".
            String address = "";
            if (!TextUtils.isEmpty(survey.site_address)) {
                address += survey.site_address + ", ";
            }
            if (!TextUtils.isEmpty(survey.locality)) {
                address += survey.locality + ", ";
            }
            if (!TextUtils.isEmpty(survey.city)) {
                address += survey.city + ", ";
            }
            if (!TextUtils.isEmpty(survey.state)) {
                address += survey.state + ", ";
            }
            // drop the trailing separator
            address = address.trim();
            // trim has already removed the final space, so dropping one character removes the
            // trailing comma. An address with no parts stays empty.
            if (address.length() > 0) {
                address = address.substring(0, address.length() - 1);
            }
            if (survey.pincode > 0) {
                address += " " + survey.pincode;
            }
            holder.tv_address.setText(address);
            // Rebuilds the address on tap the same way, but without the pincode, and opens the
            // card's latitude and longitude with that address as the label. The intent names the
            // Google Maps activity explicitly.
            holder.vmap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String address = "";
                    if (!TextUtils.isEmpty(survey.site_address)) {
                        address += survey.site_address + ", ";
                    }

                    if (!TextUtils.isEmpty(survey.locality)) {
                        address += survey.locality + ", ";
                    }
                    if (!TextUtils.isEmpty(survey.city)) {
                        address += survey.city + ", ";
                    }
                    if (!TextUtils.isEmpty(survey.state)) {
                        address += survey.state + ", ";
                    }
                    address = address.trim();
                    if (address.length() > 0) {
                        address = address.substring(0, address.length() - 1);
                    }

                    String strUri = "http://maps.google.com/maps?q=loc:" + survey.latitude + "," + survey.longitude + " (" + address + ")";
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
            });
            // survey

            holder.tv1.setText(survey.substage_name);
            // The branch must agree with getItemViewType, which chose the layout this holder was
            // inflated from. A null order_id means a survey card (item_survey), and any other
            // value means an order card (item_survey2).
            if (survey.order_id == null) {
                // Status codes 1 to 5 become labels, and any other value leaves tv_status with its
                // layout text. Only 5 shows iv_info, whose tap toasts the reason; a null reason
                // shows as "null" through the string concatenation.
                if (survey.status == 1) {
                    holder.tv_status.setText("Pending");

                } else if (survey.status == 2) {
                    holder.tv_status.setText("In Progress");

                } else if (survey.status == 3) {
                    holder.tv_status.setText("Submitted");

                } else if (survey.status == 4) {
                    holder.tv_status.setText("Approved");

                } else if (survey.status == 5) {
                    holder.tv_status.setText("Rejected");
                    holder.iv_info.setVisibility(View.VISIBLE);
                    holder.iv_info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Utility.showToast("" + survey.reason, true);
                        }
                    });
                }
                holder.btn_survey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(requireContext(), SurveyDetailActivity.class);
                        intent.putExtra("data", survey);
                        resultLauncher.launch(intent);

                    }
                });

                // Takes the first 10 characters, the yyyy-MM-dd part, and shows them as
                // dd-MM-yyyy. Unlike the order branch below, these dates are not checked for
                // emptiness first.
                holder.tv_date1.setText(Utility.convertDate(survey.survey_start_date.substring(0, 10), "yyyy-MM-dd", "dd-MM-yyyy"));
                holder.tv_date2.setText(Utility.convertDate(survey.survey_end_date.substring(0, 10), "yyyy-MM-dd", "dd-MM-yyyy"));
                // On fixed-width yyyy-MM-dd strings, compareTo orders by date. An end date on or
                // after today shows the days remaining; otherwise the two dates are swapped and
                // tv_days2 reads "DAYS LATE". In both branches the later date is passed first.
                if (survey.survey_end_date.substring(0, 10).compareTo(Utility.getDate()) >= 0) {
                    Utility.MyDate myDate = Utility.getDateDif("yyyy-MM-dd", survey.survey_end_date.substring(0, 10), Utility.getDate());
                    holder.tv_days.setText("" + myDate.days);
                } else {
                    Utility.MyDate myDate = Utility.getDateDif("yyyy-MM-dd", Utility.getDate(), survey.survey_end_date.substring(0, 10));
                    holder.tv_days.setText("" + myDate.days);
                    holder.tv_days2.setText("DAYS LATE");
                }
                holder.tv_name.setText(survey.project_manger);
                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Dialling needs at least 10 characters and uses only the last 10,
                        // dropping any prefix. For example, "+911234567890" dials "1234567890".
                        // ACTION_DIAL opens the dialer without placing the call.
                        if (survey.project_manger_mob != null && survey.project_manger_mob.length() >= 10) {
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            String p = "tel:" + survey.project_manger_mob.substring(survey.project_manger_mob.length() - 10);
                            i.setData(Uri.parse(p));
                            startActivity(i);
                        }
                    }
                });
            }
            else {
                // Order dates are checked for emptiness before the substring, so a missing date
                // leaves the layout text in place.
                if (!TextUtils.isEmpty(survey.order_requested_date)) {
                    holder.tv_date1.setText(Utility.convertDate(survey.order_requested_date.substring(0, 10), "yyyy-MM-dd", "dd-MM-yyyy"));
                }
                if (!TextUtils.isEmpty(survey.order_recived_date)) {
                    holder.tv_date2.setText(Utility.convertDate(survey.order_recived_date.substring(0, 10), "yyyy-MM-dd", "dd-MM-yyyy"));
                }
                if (survey.status == 1) {
                    holder.tv_status.setText("Pending");
                } else if (survey.status == 2) {
                    holder.tv_status.setText("In-progress");
                } else if (survey.status == 3) {
                    holder.tv_status.setText("Received");
                } else if (survey.status == 4) {
                    holder.tv_status.setText("Approved");
                } else if (survey.status == 5) {
                    holder.tv_status.setText("Rejected");
                    holder.iv_info.setVisibility(View.VISIBLE);
                    holder.iv_info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Utility.showToast("" + survey.reason, true);
                        }
                    });
                }
                holder.btn_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(requireContext(), SurveyDetailActivity.class);
                        intent.putExtra("data", survey);
                        resultLauncher.launch(intent);
                    }
                });

                // The receive screen also goes through resultLauncher, so coming back from either
                // button reloads the current page.
                holder.btn_receive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(requireContext(), SurveyReceiveDamageActivity.class);
                        intent.putExtra("data", survey);
                        resultLauncher.launch(intent);
                    }
                });

                holder.tv_order_number.setText("#" + survey.order_id);
            }
        }

        /**
         * Returns 1 for cards without an order_id and 2 otherwise. onCreateViewHolder maps 1 to
         * item_survey and every other value to item_survey2.
         */
        @Override
        public int getItemViewType(int position) {
            Survey survey = list.get(position);
            if (survey.order_id == null) {
                return 1;
            } else {

                return 2;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey, parent, false);
                return new MyViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey2, parent, false);
                return new MyViewHolder(view);
            }

        }

        /**
         * One holder type serves both layouts. findViewById returns null for ids the inflated
         * layout lacks, so each bind branch may only touch the views its own layout has.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_order_id, tv_status,
                    tv_address,
                    tv_date1,
                    tv_date2,
                    tv_days,
                    tv_days2,
                    tv_name,
                    tv_post;
            private TextView tv_priority, tv_order_number;
            private TextView tv1;
            View vmap, iv_info;
            Button btn_survey, btn_view, btn_receive;

            public MyViewHolder(View v) {
                super(v);
                tv_order_id = v.findViewById(R.id.tv_order_id);
                tv_status = v.findViewById(R.id.tv_status);
                tv_address = v.findViewById(R.id.tv_address);
                tv_date1 = v.findViewById(R.id.tv_date1);
                tv_date2 = v.findViewById(R.id.tv_date2);
                tv_days = v.findViewById(R.id.tv_days);
                tv_days2 = v.findViewById(R.id.tv_days2);
                tv_name = v.findViewById(R.id.tv_name);
                tv_post = v.findViewById(R.id.tv_post);
                tv_priority = v.findViewById(R.id.tv_priority);
                tv1 = v.findViewById(R.id.tv1);
                tv_order_number = v.findViewById(R.id.tv_order_number);
                iv_info = v.findViewById(R.id.iv_info);
                vmap = v.findViewById(R.id.vmap);
                btn_survey = v.findViewById(R.id.btn_survey);
                btn_view = v.findViewById(R.id.btn_view);
                btn_receive = v.findViewById(R.id.btn_receive);
            }
        }
    }
}
