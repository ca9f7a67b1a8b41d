/*
 * Shows the signed-in user's exported APK download URLs in a list and lets the user copy, extend
 * or delete each one. refreshList checks the network, then LoadUrlsTask fetches the rows as maps
 * into dataList, which UrlAdapter binds to show the URL, registration date, package name and days
 * until expiry. Row buttons set the adapter's selectedPosition and open a confirm dialog. The
 * dialog's task keeps the row map itself and, on success, updates dataList and notifies the
 * adapter for that one row. Extending without a purchase first opens the subscription screen, and
 * the dialog follows only on RESULT_OK.
 */
package com.lanvalio.sketch.export;

import com.lanvalio.sketch.lib.base.BaseTaskThread;
import app.core.util.ClickGuard;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.DateUtil;
import app.common.util.ViewAnimationHelper;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import app.core.util.DialogBuilder;
import app.core.util.StringResolver;
import app.core.util.ToastHelper;
import app.common.core.UrlOptionButton;
import app.common.core.UrlOptionView;
import app.common.core.UrlUtil;

import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.SubscribeActivity;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.base.BaseSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageExportApkFragment extends BaseFragment {
    /**
     * Rows from the server, each a HashMap with keys such as "url_id", "reg_dt", "expire_dt" and
     * "pkg_name". refreshList replaces it and LoadUrlsTask replaces it again. The adapter and the
     * delete and extend tasks all read this same field.
     */
    private List<Object> dataList;
    private UrlAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout loadingLayout;
    private LottieAnimationView animationView;
    private LinearLayout noConnectionLayout;
    private Button tryAgainButton;
    private TextView noDataText;
    /**
     * Taken from the host activity in onCreateView and used only by the copy button of each row.
     */
    private ClipboardManager clipboardManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list views are wired here, but the rows are not loaded yet. refreshList runs from
        // onActivityCreated, which comes after this method, so dataList is first assigned there.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fr_manage_export_url_apk, container, false);

        noConnectionLayout = (LinearLayout) viewGroup.findViewById(R.id.no_connection);
        ((TextView) viewGroup.findViewById(R.id.tv_check_network))
                .setText(StringResolver.getInstance().getString(getContext(), R.string.common_message_check_network));

        tryAgainButton = (Button) viewGroup.findViewById(R.id.try_again_btn);
        tryAgainButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_try_again));
        tryAgainButton.setOnClickListener(v -> refreshList());

        loadingLayout = (LinearLayout) viewGroup.findViewById(R.id.loading_3balls);
        // The loader stays hidden until refreshList decides between the loading state and the
        // no-connection state.
        loadingLayout.setVisibility(View.GONE);

        animationView = (LottieAnimationView) viewGroup.findViewById(R.id.animation_view);

        noDataText = (TextView) viewGroup.findViewById(R.id.tv_nodata);
        noDataText.setText(StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_message_no_url));

        recyclerView = (RecyclerView) viewGroup.findViewById(R.id.list);
        // The list is sized by its layout and not by its content, so adapter changes do not force
        // a new measure of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UrlAdapter();
        recyclerView.setAdapter(adapter);

        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        return viewGroup;
    }

    /**
     * Nothing from the list is put in outState. After the fragment is recreated, onActivityCreated
     * calls refreshList and the rows are fetched again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the subscription screen: offer the extension for the selected URL
        if (requestCode == 508 && resultCode == Activity.RESULT_OK) {
            // selectedPosition is the layout position stored by the Extend click that started the
            // subscription screen with request code 508. The dialog therefore opens for that same
            // row.
            showExtendDialog(adapter.selectedPosition);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshList();
    }

    /**
     * Starts with an empty list, so the adapter counts zero rows while the request runs. Each
     * branch sets all four state views, and only one of them is left visible: the loader when
     * online, the no-connection panel when offline.
     */
    private void refreshList() {
        dataList = new ArrayList<>();
        if (SysUtil.isNetworkAvailable(getContext())) {
            noConnectionLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            animationView.playAnimation();
            recyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            // The try-again button calls this method again, so each retry starts a new
            // LoadUrlsTask.
            new LoadUrlsTask(getContext()).execute(new Void[0]);
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            animationView.cancelAnimation();
            recyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
        }
    }

    private void showExtendDialog(int position) {
        // The row map is read now and given to the task, not the position. If a delete finishes
        // while the dialog is open, the task still acts on the row the user saw.
        Object row = dataList.get(position);
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setDialogTitle(StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_popup_title_extend_expire));
        dialog.setDialogImage(R.drawable.ic_renew_48dp);
        // The day count only changes the message text. ExtendUrlTask sends the purchase state to
        // the server as "has_purchase" and stores whatever expiry the server returns.
        String extendDays = purchaseManager.hasPurchase() ? "30" : "7";
        dialog.setDialogMessage(StringResolver.getInstance().getFormattedString(getContext(), R.string.manage_export_url_popup_desc_extend_expire, new Object[] { extendDays }));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_word_extend), v -> {
            new ExtendUrlTask(getContext(), row).execute(new Void[0]);
            dialog.dismiss();
        });
        dialog.setNegativeButton(StringResolver.getInstance().getString(getContext(), R.string.common_word_cancel), v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The positive button starts DeleteUrlTask. The row leaves dataList only after the server
     * answers with anything other than "fail".
     */
    private void showDeleteDialog(int position) {
        Object row = dataList.get(position);
        DialogBuilder dialog = new DialogBuilder(getActivity());
        dialog.setDialogTitle(StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_popup_title_delete_url));
        dialog.setDialogImage(R.drawable.delete_96);
        dialog.setDialogMessage(StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_popup_desc_delete_url));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getContext(), R.string.common_word_delete), v -> {
            new DeleteUrlTask(getContext(), row).execute(new Void[0]);
            dialog.dismiss();
        });
        dialog.setNegativeButton(StringResolver.getInstance().getString(getContext(), R.string.common_word_cancel), v -> dialog.dismiss());
        dialog.show();
    }

    private String formatRegDate(String regDate) {
        // The stored form "yyyyMMddHHmmss" is turned into "yyyy-MM-dd HH:mm:ss" for display. A
        // label is then put in front of it.
        String date = new DateUtil().getDate(regDate, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
        return StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_list_reg_dt) + " : " + date;
    }

    private String formatPackageName(String packageName) {
        return StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_list_package_name) + " : " + packageName;
    }

    /**
     * Returns -1 once expired, 0 when either time fails to parse, and otherwise whole days left,
     * rounded down. A row with less than a day left therefore also shows 0, the same value as a
     * parse failure.
     */
    private int getDaysUntilExpire(String date) {
        int days;

        DateUtil dateFormatUtil = new DateUtil();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            // The stored expiry is converted from GMT to local time before parsing. Both values
            // are then parsed with the same pattern, so the two millisecond values can be
            // compared.
            long expire = sdf.parse(dateFormatUtil.convertGmtToLocal(date, "yyyyMMddHHmmss")).getTime();
            long now = sdf.parse(dateFormatUtil.getCurrentTime("yyyyMMddHHmmss")).getTime();

            if (expire <= now) {
                days = -1;
            } else {
                long diff = expire - now;
                // The divisor is 86,400,000 ms, which fits in an int. For example, 36 hours left
                // is 129,600,000 ms, and 129,600,000 / 86,400,000 truncates to 1 day.
                days = (int) (diff / (1000 * 60 * 60 * 24)); // [ms,s,m,h]
            }
        } catch (Exception e) {
            days = 0;
        }

        return days;
    }

    private String formatExpireDate(int daysLeft, String date) {
        // The date shown is formatted from the raw stored value, without the GMT-to-local
        // conversion that getDaysUntilExpire uses to count the days.
        String formattedDate = new DateUtil().getDate(date, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
        // Only the -1 from getDaysUntilExpire reaches the expired label. A 0 from a parse failure
        // is shown as zero days left.
        if (daysLeft < 0) {
            return StringResolver.getInstance().getString(getContext(), R.string.manage_export_url_list_expire_dt_expired) + " (" + formattedDate + ")";
        } else {
            return StringResolver.getInstance().getFormattedString(getContext(), R.string.manage_export_url_list_expire_dt_left, daysLeft) + " (" + formattedDate + ")";
        }
    }

    /**
     * Loads the full URL list for the current session. The constructor registers the task with the
     * fragment through addTask before it runs.
     */
    class LoadUrlsTask extends BaseTaskThread {
        public LoadUrlsTask(Context context) {
            super(context);
            ManageExportApkFragment.this.addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> input = new HashMap<>();
            // Each server call in this fragment sends the same session pair, login_id and
            // session_id, from BaseSession.
            input.put("login_id", BaseSession.getLoginId());
            input.put("session_id", BaseSession.getSessionId());
            // This assigns a new list to the field rather than filling the current one.
            // notifyDataSetChanged in actionAfterTask makes the adapter pick it up.
            ManageExportApkFragment.this.dataList = api.getUrlList(input);
        }

        @Override
        protected void actionAfterTask() {
            ManageExportApkFragment.this.loadingLayout.setVisibility(View.GONE);
            ManageExportApkFragment.this.animationView.cancelAnimation();
            ManageExportApkFragment.this.recyclerView.setVisibility(View.VISIBLE);
            // A null or empty result hides the list again and shows the no-data text. The adapter
            // is notified in both branches so it drops any rows bound earlier.
            if (ManageExportApkFragment.this.dataList != null && ManageExportApkFragment.this.dataList.size() > 0) {
                ManageExportApkFragment.this.noDataText.setVisibility(View.GONE);
                ManageExportApkFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                ManageExportApkFragment.this.recyclerView.setVisibility(View.GONE);
                ManageExportApkFragment.this.noDataText.setVisibility(View.VISIBLE);
                ManageExportApkFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void actionFailTask() {
            // On failure the screen ends up the same as for an empty result: loader stopped, list
            // hidden and no-data text shown. The no-connection panel is not shown here.
            ManageExportApkFragment.this.loadingLayout.setVisibility(View.GONE);
            ManageExportApkFragment.this.animationView.cancelAnimation();
            ManageExportApkFragment.this.recyclerView.setVisibility(View.GONE);
            ManageExportApkFragment.this.noDataText.setVisibility(View.VISIBLE);
            ManageExportApkFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Deletes on the server the URL of the row chosen when the dialog opened, then removes that
     * row locally, wherever earlier deletes have moved it.
     */
    class DeleteUrlTask extends BaseTaskThread {
        Object row;
        String result;

        public DeleteUrlTask(Context context, Object row) {
            super(context);
            ManageExportApkFragment.this.addTask(this);
            this.row = row;
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> input = new HashMap<>();
            input.put("login_id", BaseSession.getLoginId());
            input.put("session_id", BaseSession.getSessionId());
            // row is the dataList element captured when the dialog was opened, so a row removed
            // since then does not shift which URL is deleted.
            input.put("url_id", MapUtil.getInt((HashMap<String, Object>) row, "url_id"));
            result = api.deleteUrl(input);
        }

        @Override
        protected void actionAfterTask() {
            // Only the exact string "fail" is treated as a server refusal. Any other result
            // removes the row locally.
            if (result.equals("fail")) {
                ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.language_error_failed_delete_from_server), Toast.LENGTH_SHORT).show();
            } else {
                // indexOf compares with HashMap.equals, so it matches the first map with equal
                // content. Removing by this index and then notifying that same index keeps the
                // adapter in step with dataList.
                int position = ManageExportApkFragment.this.dataList.indexOf(row);
                ManageExportApkFragment.this.dataList.remove(position);
                ManageExportApkFragment.this.recyclerView.getAdapter().notifyItemRemoved(position);
                ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.common_message_complete_delete), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void actionFailTask() {
            ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.language_error_failed_delete_from_server), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to extend the URL of the row chosen when the dialog was opened and stores
     * the returned expiry in that row's map.
     */
    class ExtendUrlTask extends BaseTaskThread {
        Object row;
        String result;

        public ExtendUrlTask(Context context, Object row) {
            super(context);
            ManageExportApkFragment.this.addTask(this);
            // showProgress here is paired with dismissProgress in both actionAfterTask and actionFailTask. Each
            // path that ends the task must call dismissProgress.
            ManageExportApkFragment.this.showProgress();
            this.row = row;
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> input = new HashMap<>();
            input.put("login_id", BaseSession.getLoginId());
            input.put("session_id", BaseSession.getSessionId());
            input.put("url_id", MapUtil.getInt((HashMap<String, Object>) row, "url_id"));
            // The server gets "Y" or "N" from hasPurchase, read when the task runs. This is the
            // same check that picked 30 or 7 days in the dialog text.
            input.put("has_purchase", ManageExportApkFragment.this.purchaseManager.hasPurchase() ? "Y" : "N");
            result = api.extendUrl(input);
        }

        @Override
        protected void actionAfterTask() {
            ManageExportApkFragment.this.dismissProgress();
            // A null, empty or "fail" result is a failure. Any other value is taken as the new
            // expiry and must be in a form that getDate and convertGmtToLocal accept with
            // "yyyyMMddHHmmss".
            if (result == null || result.length() <= 0 || result.equals("fail")) {
                ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.manage_export_url_message_fail_extend), Toast.LENGTH_SHORT).show();
            } else {
                ((HashMap) row).put("expire_dt", result);
                // The position is looked up again here, so the right row is refreshed even if
                // deletes have moved it since the dialog opened.
                ManageExportApkFragment.this.recyclerView.getAdapter().notifyItemChanged(ManageExportApkFragment.this.dataList.indexOf(row));
                ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.manage_export_url_message_complete_extend), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void actionFailTask() {
            ManageExportApkFragment.this.dismissProgress();
            ToastHelper.makeText(ManageExportApkFragment.this.getContext(), StringResolver.getInstance().getString(ManageExportApkFragment.this.getContext(), R.string.manage_export_url_message_fail_extend), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds each dataList map to a UrlViewHolder. Each list in this fragment is read through the
     * outer dataList field, so replacing that field takes effect after the next notify call.
     */
    class UrlAdapter extends RecyclerView.Adapter {

        /**
         * -1 until a row button is pressed. After that it holds the layout position of the last
         * pressed row, which onActivityResult reads after the subscription screen closes.
         */
        int selectedPosition = -1;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder returns only UrlViewHolder instances.
            bindItem((UrlViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class UrlViewHolder extends RecyclerView.ViewHolder {
            TextView urlText;
            TextView regDateText;
            TextView packageNameText;
            TextView expireDateText;
            ImageView expireIcon;
            ImageView copyUrlButton;
            public LinearLayout urlOptionLayout;
            public LinearLayout urlOption;
            ImageView menuButton;
            public UrlOptionView optionView;

            public UrlViewHolder(View itemView) {
                super(itemView);
                urlText = (TextView) itemView.findViewById(R.id.tv_url);
                regDateText = (TextView) itemView.findViewById(R.id.tv_reg_dt);
                packageNameText = (TextView) itemView.findViewById(R.id.tv_package_name);
                expireDateText = (TextView) itemView.findViewById(R.id.tv_expire_dt);
                expireIcon = (ImageView) itemView.findViewById(R.id.img_expire);
                copyUrlButton = (ImageView) itemView.findViewById(R.id.img_copy_url);
                urlOptionLayout = (LinearLayout) itemView.findViewById(R.id.url_option_layout);
                urlOption = (LinearLayout) itemView.findViewById(R.id.url_option);
                menuButton = (ImageView) itemView.findViewById(R.id.img_menu);

                // The option buttons are made in code and placed inside the inflated url_option
                // container, filling it through MATCH_PARENT layout params.
                optionView = new UrlOptionView(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                optionView.setLayoutParams(params);
                urlOption.addView(optionView);
                // The listeners are set once for each holder and read getLayoutPosition when
                // clicked. A recycled holder therefore acts on the row it currently shows, not on
                // the row it was made for.
                optionView.setButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click that ClickGuard reports as a double click is dropped before
                        // selectedPosition is changed.
                        if (ClickGuard.isDoubleClick()) {
                            return;
                        }
                        // An optionType other than 0 or 1 still updates selectedPosition but opens
                        // nothing.
                        selectedPosition = getLayoutPosition();
                        if (v instanceof UrlOptionButton) {
                            switch (((UrlOptionButton) v).optionType) {
                                case 0: // Extend
                                    if (purchaseManager.hasPurchase()) {
                                        showExtendDialog(selectedPosition);
                                    } else {
                                        Intent intent = new Intent(getContext(), SubscribeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        // The request code 508 must match the check in
                                        // onActivityResult. Otherwise the extend dialog would not
                                        // follow a successful subscription.
                                        startActivityForResult(intent, 508);
                                    }
                                    break;
                                case 1: // Delete
                                    showDeleteDialog(selectedPosition);
                                    break;
                            }
                        }
                    }
                });
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = getLayoutPosition();
                        // The collapsed flag lives in the row map, not the holder, so each row
                        // keeps its panel state through recycling. bindItem has already set it to
                        // true, so the first press on a row takes the true branch and expands.
                        HashMap<String, Object> map = (HashMap<String, Object>) dataList.get(selectedPosition);
                        if (!map.containsKey("isCollapsed")) {
                            map.put("isCollapsed", false);
                            expandOptions();
                        } else {
                            if (MapUtil.getBoolean(map, "isCollapsed")) {
                                map.put("isCollapsed", false);
                                expandOptions();
                            } else {
                                map.put("isCollapsed", true);
                                collapseOptions();
                            }
                        }
                    }
                });
                copyUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = getLayoutPosition();
                        // The copied text is built the same way as the URL shown in bindItem, from
                        // the row's url_id passed through UrlUtil.getDownloadId.
                        ClipData clipData = ClipData.newPlainText("Download APK URL",
                                "http://apps.example/download.jsp?id=" + UrlUtil.getDownloadId(MapUtil.getInt((HashMap<String, Object>) dataList.get(selectedPosition), "url_id")));
                        clipboardManager.setPrimaryClip(clipData);
                        ToastHelper.makeText(
                                getContext(),
                                StringResolver.getInstance().getString(getContext(), R.string.common_message_complete_copy_to_clipborad),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            public void expandOptions() {
                // The panel is made visible before the expand animation starts. The -180 rotation
                // matches what bindItem sets for an expanded row.
                urlOptionLayout.setVisibility(View.VISIBLE);
                ViewAnimationHelper.rotate(menuButton, -180, null);
                ViewAnimationHelper.expand(urlOptionLayout, 200, null);
            }

            public void collapseOptions() {
                ViewAnimationHelper.rotate(menuButton, 0, null);
                // GONE is set only in onAnimationEnd, so the panel stays visible while it shrinks.
                // A cancelled animation leaves its visibility unchanged.
                ViewAnimationHelper.collapse(urlOptionLayout, 200, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        urlOptionLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        }

        public UrlViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself. The parent is
            // passed only so the layout params are resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_export_apk_list_item, parent, false);
            return new UrlViewHolder(view);
        }

        public void bindItem(UrlViewHolder holder, int position) {
            // Every element of dataList is cast to a HashMap, so getUrlList must return map
            // entries only.
            HashMap<String, Object> map = (HashMap<String, Object>) dataList.get(position);
            int urlId = MapUtil.getInt(map, "url_id");
            holder.urlText.setText("http://apps.example/download.jsp?id=" + UrlUtil.getDownloadId(urlId));
            holder.regDateText.setText(formatRegDate(MapUtil.getString(map, "reg_dt")));
            int daysLeft = getDaysUntilExpire(MapUtil.getString(map, "expire_dt"));
            holder.expireDateText.setText(formatExpireDate(daysLeft, MapUtil.getString(map, "expire_dt")));
            if (daysLeft < 0) {
                holder.expireIcon.setVisibility(View.VISIBLE);
            } else {
                holder.expireIcon.setVisibility(View.GONE);
            }
            holder.packageNameText.setText(formatPackageName(MapUtil.getString(map, "pkg_name")));

            if (!map.containsKey("isCollapsed")) {
                // A row that has never been toggled starts collapsed. Setting the key here gives
                // the menu handler a boolean to flip.
                map.put("isCollapsed", true);
            }
            if (MapUtil.getBoolean(map, "isCollapsed")) {
                holder.urlOptionLayout.setVisibility(View.GONE);
                // The rotation is set directly, without animation, so a recycled holder shows the
                // arrow state of its new row at once.
                holder.menuButton.setRotation(0);
            } else {
                holder.urlOptionLayout.setVisibility(View.VISIBLE);
                holder.menuButton.setRotation(-180);
            }
            // The panel height is reset to WRAP_CONTENT so it sizes to its content, whatever
            // height was set on this holder before.
            holder.urlOptionLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        public int getItemCount() {
            // Counts the current dataList field. While a load runs after refreshList, this is the
            // empty list that refreshList created.
            return dataList.size();
        }

    }

}
