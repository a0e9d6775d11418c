/*
 * Shows the purchase screen for the book membership: the user's avatar, nickname, expiry date or
 * expired state, points balance, and a radio-style list of paid plans, followed by an extra
 * points-exchange row when any plan carries points. onCreate first renders any BookVip passed in
 * the intent, then registers a broadcast receiver and requests fresh data from the server. Each
 * successful load replaces vip and re-renders through the weak handler. The pay button either
 * opens the exchange dialog for the points row or requests an order for the selected plan, and
 * handleMessage then either records a free purchase or opens PayActivity. The activity and its
 * adapter share vip, hasPointsItem and minPoints.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.BookVipExchangeDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.CustomScrollView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class RechargeBookVipActivity extends BaseActivity implements MessageHandlerCallback{
    /**
     * Created once with the activity so that onCreate and onDestroy register and unregister the
     * same instance.
     */
    private RefreshBoughtReceiver refreshReceiver = new RefreshBoughtReceiver();
    private CircleImageView avatarView;
    private ImageView vipTagView, pointsBgView;
    private TextView nickView, expiryDateView, pointsView, payView;
    private CustomScrollView scrollView;
    /**
     * Starts as the intent extra, or null if there was none, and is replaced by every successful
     * server response. The adapter and the pay button read it for the points balance.
     */
    private BookVip vip;
    private ListView itemListView;
    private View shadowTopView, shadowBottomView;
    private RoundedImageView inviteView;
    /**
     * Y of the last ACTION_DOWN, or of the last move that passed the touch slop, so movements
     * smaller than the slop keep adding up until they cross it.
     */
    private float lastTouchY = 0;
    /**
     * Written in the order callback before message 103 is sent, so handleMessage always reads the
     * order that triggered it.
     */
    private OrdersUnionData.OrdersUnionResponse order;
    private PayItemAdapter adapter;
    /**
     * Messages 103 and 104 sent through it arrive in handleMessage. It also runs the re-render
     * after a membership load.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Set when any plan, shown or hidden, has points above zero. It decides whether the adapter
     * adds the final exchange row.
     */
    private boolean hasPointsItem = false;
    /**
     * Smallest positive points cost among the plans, with 0 meaning none found yet. For example,
     * plans costing 300, 0 and 200 points give 200.
     */
    private int minPoints = 0;

    /**
     * The membership travels as a Serializable extra under "vip" and is read back with
     * getSerializableExtra in onCreate.
     */
    public static void actionToBookVipActivity(Context context, BookVip vip) {
        Intent intent = new Intent(context, RechargeBookVipActivity.class);
        intent.putExtra("vip", vip);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_book_vip);

        // Without the extra, vip stays null and the header and list stay empty until loadBookVip
        // returns.
        if (getIntent().getSerializableExtra("vip") != null) {
            vip = (BookVip) getIntent().getSerializableExtra("vip");
        }

        // Views must be bound before showVipInfo writes into them.
        initViews();

        showVipInfo();

        registerRefreshReceiver();

        loadBookVip();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so a refresh broadcast cannot reach
        // this activity after it is destroyed.
        unregisterRefreshReceiver();
        BookVipExchangeDialog.dismissDialog();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            handleTouchMove(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    private void handleTouchMove(float y) {
        // Example with a slop of 24px: down at 500, a move to 520 gives 20 and nothing happens. A
        // move to 530 gives 30, the finger went down the screen, so onScrollDown runs and 530
        // becomes the new reference.
        float deltaY = Math.abs(lastTouchY - y);
        int scaledSlop = ViewConfiguration.get(RechargeBookVipActivity.this).getScaledTouchSlop();
        if (deltaY > scaledSlop) {
            if (lastTouchY < y) {
                onScrollDown();
            } else if (lastTouchY > y) {
                onScrollUp();
            }
            lastTouchY = y;
        }
    }

    private void initViews() {
        shadowTopView = findViewById(R.id.shadow_top);
        shadowBottomView =  findViewById(R.id.shadow_bottom);
        // Top shadow fades from a faint tint to fully transparent, and the bottom one runs the
        // reverse way, so each edge darkens toward the screen border.
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"),
                Color.parseColor("#0015213C"), 0);
        ShaderDrawable bottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"),
                Color.parseColor("#0615213C"), 0);
        shadowTopView.setBackgroundDrawable(topDrawable);
        shadowBottomView.setBackgroundDrawable(bottomDrawable);

        ((TextView)findViewById(R.id.title_text)).setText("开通「听好书」会员");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                RechargeBookVipActivity.this.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.setType(0);
        drawable.setCorner(CommonUtils.dpToPx(8.0F));
        findViewById(R.id.arbv_ll_price).setBackgroundDrawable(drawable);

        avatarView = (CircleImageView) findViewById(R.id.arbv_iv_avatar);
        vipTagView = (ImageView) findViewById(R.id.arbv_iv_vip_tag);
        nickView = (TextView) findViewById(R.id.arbv_tv_nick);
        expiryDateView = (TextView) findViewById(R.id.arbv_tv_expiry_date);

        pointsView = (TextView) findViewById(R.id.arbv_tv_points);
        pointsBgView = (ImageView) findViewById(R.id.arbv_iv_points_bg);
        pointsBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Intent intent = new Intent(RechargeBookVipActivity.this, BookVipPointsDetailActivity.class);
                startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        scrollView = (CustomScrollView) findViewById(R.id.arbv_scroll);
        scrollView.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged2(int x, int y, int oldX, int oldY) {
                // The top shadow only appears once the content has scrolled more than 25dp.
                int h = CommonUtils.dpToPx(25.0F);
                if (y <= h) {
                    shadowTopView.setVisibility(View.INVISIBLE);
                } else {
                    shadowTopView.setVisibility(View.VISIBLE);
                }
            }
        });

        itemListView = (ListView) findViewById(R.id.arbv_list_items);
        payView = (TextView) findViewById(R.id.arbv_tv_pay);

        RoundCornerDrawable yellowDrawable = new RoundCornerDrawable(Color.parseColor("#FFFF5A32"));
        payView.setBackgroundDrawable(yellowDrawable);
        payView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // When hasPointsItem is true the points row is always the last index. Selection
                // starts at 0, so with no shown plans the points row is the only, and selected,
                // row.
                if (adapter != null && hasPointsItem && adapter.getSelectedPosition() == adapter.getCount()-1) {
                    // Nothing happens if the balance is below the cheapest points plan, although
                    // setSelectedPosition already refuses that row in that case.
                    if (vip.points >= minPoints) {
                        BookVipExchangeDialog dialog = new BookVipExchangeDialog(RechargeBookVipActivity.this, vip);
                        dialog.setListener(new BookVipExchangeDialog.OnExchangeListener() {
                        });
                        dialog.show();
                    }
                } else if (adapter != null) {
                    // getItem returns null for any index at or past the shown plans, so the null
                    // check covers an empty list.
                    BookVip.OrderItem item = (BookVip.OrderItem)adapter.getItem(adapter.getSelectedPosition());
                    if (item != null) {
                        // Sends a union order request for the plan id. The result comes back
                        // through handleMessage.
                        updateCountdownText(item.id);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        inviteView = (RoundedImageView) findViewById(R.id.arbv_iv_invite);
        inviteView.setCornerRadius(CommonUtils.dpToPx(8.0F));
    }

    private void showVipInfo() {
        // Returns early when vip is absent, e.g. the intent carried no extra and the server has
        // not answered yet.
        if (EmptyUtils.isEmpty(vip)) return;
        if (CommonUtils.isActivityAlive(this)) {
            Glide.with(this).load(vip.avatar).into(avatarView);
        }
        nickView.setText(vip.nick);
        if (vip.hasExpired) {
            vipTagView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_book_vip_dark));
            expiryDateView.setTextColor(Color.parseColor("#FFFF5A32"));
            expiryDateView.setText("会员已到期");
        } else {
            vipTagView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_book_vip_light));
            expiryDateView.setTextColor(Color.parseColor("#999999"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // expireDate is read as epoch milliseconds and formatted in the device's default time
            // zone.
            expiryDateView.setText(sdf.format(new Date(vip.expireDate))+" 到期");
        }
        // Concatenating with a string calls setText(CharSequence). Passing the int alone would be
        // taken as a string resource id.
        pointsView.setText(""+vip.points);

        ArrayList<BookVip.OrderItem> items = new ArrayList<>();
        // Plans with price -1 are left out of the list, but their points still count toward
        // hasPointsItem and minPoints. A hidden plan costing 500 points therefore still adds the
        // exchange row.
        for (BookVip.OrderItem item : vip.items) {
            if (item.price > -1) {
                items.add(item);
            }
            if (item.points > 0) {
                hasPointsItem = true;
                if (minPoints == 0 || item.points < minPoints) {
                    minPoints = item.points;
                }
            }
        }
        // A new adapter is built on every render, which resets the selection to the first row.
        adapter = new PayItemAdapter(items);
        itemListView.setAdapter(adapter);
        CommonUtils.fixListViewHeight(itemListView);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setSelectedPosition may refuse the request, e.g. the points row when the balance
                // is too low, and the old selection then stays.
                if (adapter.getSelectedPosition() != position) {
                    adapter.setSelectedPosition(position);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        if (vip.inviteVip != null) {
            inviteView.setVisibility(View.VISIBLE);
            // Banner width is the screen width minus 20dp on each side, with height at a 90:335
            // ratio. For example, 1080px at density 3 gives 960px wide and 960*90/335 = 257px tall
            // after integer division.
            int width = CommonUtils.getScreenSize()[0];
            width = width - CommonUtils.dpToPx(20.0F) * 2;
            int height = width * 90 / 335;
            inviteView.getLayoutParams().height = height;
            Glide.with(this).load(vip.inviteVip.bannerUrl)
                    .into(inviteView);
            inviteView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    AnalyticsTracker.trackVisitBookShare("听好书","会员");
                    ShareReadBookActivity.startShareReadBookActivity(RechargeBookVipActivity.this, -1L);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            inviteView.setVisibility(View.GONE);
        }
    }

    private void updateCountdownText(long id) {
        OrdersUnionData data = new OrdersUnionData();
        try {
            JSONObject object = new JSONObject();
            object.put("itemId", id);
            object.put("itemType", "BOOKVIP");
            data.jsonObject = object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        addJsonRequest(RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int errno, String errmsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                // On success the order is stored before message 103 is sent. Otherwise errmsg
                // travels as message 104 and is shown as a toast.
                if (errno == 0 && response.data != null) {
                    order = response.data;
                    handler.sendEmptyMessage(103);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = errmsg;
                    message.what = 104;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    private void loadBookVip() {
        // Only a response with errno 0 and data replaces vip. Failures leave the screen as it was,
        // with no message.
        addRequest(RequestApi.getInstance().getMyBookVip(new GetMyBookVipData(), new BaseRequest.BaseResponseListener<BookVip>() {
            @Override
            public void onResponse(BaseRequestData request, int errno, String errmsg, BaseResponse<BookVip> response) {
                if (errno == 0 && response.data != null) {
                    vip = response.data;
                    // Rendering is posted through the handler instead of running inside the
                    // response listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showVipInfo();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private class ItemViewHolder {
        ImageView iconView;
        TextView titleView, priceView;
        View dividerView;
    }

    private class PayItemAdapter extends BaseAdapter {
        /**
         * Index of the selected row, starting at the first row.
         */
        private int selectedIndex = 0;
        private ArrayList<BookVip.OrderItem> items = new ArrayList<>();

        /**
         * Copies the filtered plans into the adapter's own list.
         */
        public PayItemAdapter(ArrayList<BookVip.OrderItem> items) {
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            // an extra last row for exchanging points
            if (hasPointsItem) {
                // For example, three shown plans plus points give four rows, with index 3 as the
                // exchange row.
                return items.size() + 1;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // The exchange row has no OrderItem, so it yields null.
            if (position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemViewHolder holder = null;
            if (view == null) {
                holder = new ItemViewHolder();
                // Inflating with a null parent means the row root's layout params from XML are not
                // applied.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_vip_pay_list, null);
                holder.iconView = (ImageView) view.findViewById(R.id.ibvpl_iv_radio);
                holder.titleView = (TextView) view.findViewById(R.id.ibvpl_tv_title);
                holder.priceView = (TextView) view.findViewById(R.id.ibvpl_tv_price);
                holder.dividerView = view.findViewById(R.id.ibvpl_divider);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder)view.getTag();
            }
            // Hiding the first row's divider leaves separators only between rows.
            if (position == 0) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            if (selectedIndex == position) {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(
                                        parent.getContext(), R.drawable.icon_book_vip_item_select_yellow));
            } else {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(
                        parent.getContext(), R.drawable.icon_book_vip_item_unselect));
            }
            // Colors are reset on every bind because a recycled view may still carry the grey
            // colors of the points row.
            holder.titleView.setTextColor(Color.parseColor("#FF333333"));
            holder.priceView.setTextColor(Color.parseColor("#FF333333"));
            // The exchange row shows the cheapest points cost. When the balance is short, e.g. 150
            // against 200, it is greyed and gets the unselectable icon, which overrides the radio
            // icon set above.
            if (hasPointsItem && position == getCount()-1) {
                if (vip.points < minPoints) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(
                            parent.getContext(), R.drawable.icon_book_vip_item_unselectable));
                    holder.titleView.setTextColor(Color.parseColor("#FFDDDDDD"));
                    holder.priceView.setTextColor(Color.parseColor("#FFDDDDDD"));
                }
                holder.titleView.setText("积分兑换会员");
                holder.priceView.setText(minPoints+"积分起");
            } else {
                // Any other row index is below items.size(), because the exchange row is always
                // last.
                BookVip.OrderItem item = items.get(position);
                holder.titleView.setText(item.title);
                holder.priceView.setText(CommonUtils.formatCentsToYuan((double) item.price) + "元");
            }
            return view;
        }

        public int getSelectedPosition() {
            return selectedIndex;
        }

        public void setSelectedPosition(int pos) {
            if (pos > getCount() - 1 || pos < 0) { //avoid index out of border
                return;
            }
            if (pos == getCount() - 1 && vip.points < minPoints && hasPointsItem) {
                //point item is selected but not enough to exchange
                return;
            }
            // Rebinds every row so that exactly one radio icon shows as selected.
            selectedIndex = pos;
            notifyDataSetChanged();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 103) {
            // A free order skips payment: it records the trade number with the BOOKVIP_ prefix,
            // tells PayManager of the purchase and tracks it.
            if (order.isFree) {
                PayManager.getInstance().setOutTradeNo("BOOKVIP_"+order.itemId);
                PayManager.getInstance().notifyBought();
                CommonUtils.trackPurchase("BOOKVIP_", order.title);
            } else {
                // A paid order opens PayActivity with the whole order plus the fields it reads
                // individually.
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("itemType", "BOOKVIP");
                intent.putExtra("itemPrice", order.amount);
                intent.putExtra("itemId", order.itemId);
                intent.putExtra("title", order.title);
                intent.putExtra("teacherName", order.author);
                intent.putExtra("albumType", "");
                startActivity(intent);
            }
        } else if (msg.what == 104) {
            T.showShort(this, (String) msg.obj);
        }
    }

    private class RefreshBoughtReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.danke.refreshbought".equals(action)) {
                // A missing extra defaults to -1, so only broadcasts carrying a positive BOOKVIP
                // id trigger any work.
                long bookVipId = intent.getLongExtra("BOOKVIP", -1L);
                if (bookVipId > 0) {
                    // When the membership was absent or expired before this purchase and a BOOK
                    // album is playing, the player list for that album is refreshed before the
                    // membership is reloaded.
                    if (vip == null || vip.hasExpired) {
                        MusicInfo info = AudioServiceClient.getCurrentMusicInfo();
                        if (info != null && "BOOK".equals(info.albumType) ) {
                            MyApplication.getInstance().refresAudioPlayerList(info.albumId);
                        }
                    }
                    loadBookVip();
                }

            }
        }
    }
}
