/*
 * Builds one list that mixes the user's own networks and networks shared by friends, under two
 * headers, with an extra action row in each section. getItemType maps a flat position to a row
 * kind using the size of myNetworks, and getCount, getItem, getItemViewType and getView all follow
 * that same layout, so a change to it must be made in all of them together. Tapping a friend
 * network either opens the purchase screen or stores the network in DataStore and joins its Wi-Fi.
 * Ten seconds later a socket probe checks for internet; on success the network is reported to the
 * server and the stored download count may be increased. The retrieve row reads the stored user's
 * max and download_count to show how many networks remain.
 */
package com.telvaro.sharedconnect.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.activities.InviteActivity;
import com.telvaro.sharedconnect.activities.MainActivity;
import com.telvaro.sharedconnect.activities.PurchaseActivity;
import com.telvaro.sharedconnect.helper.DataStore;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.telvaro.sharedconnect.model.FriendNetwork;
import com.telvaro.sharedconnect.model.MyNetwork;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Both lists are stored as given, not copied, so row counts and positions follow whatever the
     * caller's lists hold at the time of each call.
     */
    private List<FriendNetwork> friendNetworks;
    private List<MyNetwork> myNetworks;
    private LayoutInflater mInflater;

    public NetworkAdapter(Context context, List<MyNetwork> myNetworks, List<FriendNetwork> friendNetworks) {
        this.ctx = context;
        this.friendNetworks = friendNetworks;
        this.myNetworks = myNetworks;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With n own networks the rows are the header, n items, the friends header, the retrieve
        // row and then the friends, so the count is n + 3 + friends; for example, n = 2 with 4
        // friends gives 9.
        if (myNetworks.size() > 0)
            return friendNetworks.size() + myNetworks.size() + 3;
        // With no own networks an add row takes their place, giving the header, the add row, the
        // friends header, the retrieve row and then friends from position 4; for example, 4
        // friends gives 8.
        return friendNetworks.size() + 4;
    }

    /**
     * Returns a model only for own-network and friend-network rows; headers, the add row and the
     * retrieve row give null.
     */
    @Override
    public Object getItem(int i) {
        Object item = null;
        ITEM_TYPE rowType = getItemType(i);
        switch (rowType) {
            case MYNETWORK_ITEM:
                // Position 1 holds the first own network because the header sits at 0.
                item = myNetworks.get(i - 1);
                break;
            case FRIENDNETWORK_ITEM:
                if (myNetworks.size() > 0) {
                    // Friend rows start after the header, n items, the friends header and the
                    // retrieve row; with n = 2, position 5 maps to friend index 0.
                    int pos = i - myNetworks.size() - 3;
                    item = friendNetworks.get(pos);
                } else {
                    int pos = i - 4;
                    item = friendNetworks.get(pos);
                }
                break;
        }
        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    // Each view holder class needs its own view type so recycled rows are not cast to the wrong holder
    @Override
    public int getItemViewType(int position) {
        // Both header kinds keep type 0 and share HeaderViewHolder, while the other four kinds get
        // 1 to 4, which is why getViewTypeCount returns 5.
        int type = 0;
        ITEM_TYPE rowType = getItemType(position);
        switch (rowType) {
            case MYNETWORK_ITEM:
                type = 1;
                break;
            case FRIENDNETWORK_ITEM:
                type = 2;
                break;
            case FRIENDNETWORK_RETRIEVE_ITEM:
                type = 3;
                break;
            case MYNETWORK_ADD_ITEM:
                type = 4;
                break;
        }
        return type;
    }


    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // ListView hands back a recycled view only from a row of the same view type, so its tag is
        // the holder class the matching case below casts to.
        View convertView = view;
        ITEM_TYPE rowType = getItemType(i);

        if (convertView != null) {
            Log.d("gettag", "" + convertView.getTag());
        }

        switch (rowType) {
            case MYNETWORK_HEADER: {
                HeaderViewHolder holder;
                if (convertView == null) {
                    holder = new HeaderViewHolder();
                    // Inflating with a null parent means the layout parameters on the XML root are
                    // not applied to the row.
                    convertView = mInflater.inflate(R.layout.header_layout, null);
                    holder.textView = convertView.findViewById(R.id.headerTxt);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.textView.setText(R.string.my_networks);
                break;
            }
            case FRIENDNWORK_HEADER: {
                HeaderViewHolder holder;
                if (convertView == null) {
                    holder = new HeaderViewHolder();
                    convertView = mInflater.inflate(R.layout.header_layout, null);
                    holder.textView = convertView.findViewById(R.id.headerTxt);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }

                holder.textView.setText(R.string.my_friends_networks);
                break;
            }

            case MYNETWORK_ITEM: {
                MyNetworkViewHolder holder;
                if (convertView == null) {
                    holder = new MyNetworkViewHolder();
                    convertView = mInflater.inflate(R.layout.network_layout, null);
                    holder.nameTextview = convertView.findViewById(R.id.name_text);
                    holder.shareBtn = convertView.findViewById(R.id.share_btn);
                    convertView.setTag(holder);
                } else {
                    holder = (MyNetworkViewHolder) convertView.getTag();
                }
                final MyNetwork myNetwork = (MyNetwork) getItem(i);
                holder.nameTextview.setText(myNetwork.getSsid());
                // The listener is replaced on every bind, so a recycled row opens InviteActivity
                // for the network it shows now, not for one it showed earlier.
                holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ctx, InviteActivity.class);
                        intent.putExtra("network_id", myNetwork.getId());
                        ctx.startActivity(intent);
                    }
                });

                break;
            }
            case FRIENDNETWORK_ITEM: {
                final FriendNetworkViewHolder holder;

                if (convertView == null) {
                    holder = new FriendNetworkViewHolder();
                    convertView = mInflater.inflate(R.layout.friend_network_layout, null);
                    holder.unlockBtn = convertView.findViewById(R.id.unlock_btn);
                    holder.nameTextview = convertView.findViewById(R.id.name_text);
                    holder.friendTextview = convertView.findViewById(R.id.friends_text);
                    convertView.setTag(holder);
                } else {
                    holder = (FriendNetworkViewHolder) convertView.getTag();
                }

                final FriendNetwork friendNetwork = (FriendNetwork) getItem(i);

                // The sender's name goes in the main text and the network SSID in the second line.
                holder.nameTextview.setText(friendNetwork.getSender_name());
                holder.friendTextview.setText(friendNetwork.getSsid());
                // Locked takes priority over downloaded: a network with both flags at 1 shows
                // Unlock, and a tap goes to PurchaseActivity.
                if (friendNetwork.getIs_locked() == 1) {
                    holder.unlockBtn.setText("Unlock > ");
                } else if (friendNetwork.getIs_downloaded() == 1) {
                    holder.unlockBtn.setText("Added");
                } else {
                    holder.unlockBtn.setText("Connect");
                }

                holder.unlockBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (friendNetwork.getIs_locked() == 1) {
                            Intent intent = new Intent(ctx, PurchaseActivity.class);
                            ctx.startActivity(intent);
                        } else {
                            // connectWifi and the later downloadFile read the chosen network from
                            // this shared static field, not from a parameter, so it must be set
                            // before connectWifi runs.
                            DataStore.friendNetwork = friendNetwork;
                            connectWifi();
                        }
                    }
                });
                break;
            }
            case FRIENDNETWORK_RETRIEVE_ITEM: {
                FriendNetworkRetrieveViewHolder holder;
                if (convertView == null) {
                    holder = new FriendNetworkRetrieveViewHolder();
                    convertView = mInflater.inflate(R.layout.add_network_layout, null);
                    holder.textView = convertView.findViewById(R.id.label_text);
                    holder.imageView = convertView.findViewById(R.id.arraw_img);
                    convertView.setTag(holder);
                } else {
                    holder = (FriendNetworkRetrieveViewHolder) convertView.getTag();
                }

                int numRemain = getRemain();
                JSONObject curUserObj = Utils.getLoggedinUserObj(ctx);
                int downloadCount = 0;
                try {
                    // If download_count cannot be read, the exception is only logged and the count
                    // stays 0.
                    downloadCount = curUserObj.getInt("download_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The retrieve prompt appears only for a user who has never downloaded and has no
                // friend networks.
                if (downloadCount == 0 && friendNetworks.size() == 0) {
                    holder.textView.setText(R.string.retrieve_networks);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else if (downloadCount <= 3){
                    String txt = "Free Networks Remaining: %d.\n10 additional networks: $4.95";
                    txt = String.format(txt, numRemain);
                    holder.textView.setText(txt);
                    if (numRemain > 0)
                        holder.imageView.setVisibility(View.GONE);
                    else
                        holder.imageView.setVisibility(View.VISIBLE);

                } else {
                    // Above 3 downloads the same remaining count is shown without the word Free.
                    String txt = "Networks Remaining:%d.\n10 additional networks: $4.95";
                    txt = String.format(txt, numRemain);
                    holder.textView.setText(txt);
                    if (numRemain > 0)
                        holder.imageView.setVisibility(View.GONE);
                    else
                        holder.imageView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case MYNETWORK_ADD_ITEM: {
                MyNetworkAddViewHolder holder;

                if (convertView == null) {
                    holder = new MyNetworkAddViewHolder();
                    // This row shares add_network_layout with the retrieve row but uses its own
                    // holder, which is why the two need separate view types.
                    convertView = mInflater.inflate(R.layout.add_network_layout, null);
                    holder.textView = convertView.findViewById(R.id.label_text);
                    convertView.setTag(holder);
                } else {
                    holder = (MyNetworkAddViewHolder) convertView.getTag();
                }
                holder.textView.setText(R.string.add_network);
                break;
            }
        }

        return convertView;
    }

    public ITEM_TYPE getItemType(int i) {
        // Any position not matched below stays a friend network row.
        ITEM_TYPE t = ITEM_TYPE.FRIENDNETWORK_ITEM;
        if (i == 0)
            t = ITEM_TYPE.MYNETWORK_HEADER;
        else {
            if (myNetworks.size() > 0) {
                // The friends header is checked before the <= n test; with n = 2, positions 1 and
                // 2 are items, 3 is the friends header, 4 is the retrieve row, and 5 onward are
                // friends.
                if (i == myNetworks.size() + 1)
                    t = ITEM_TYPE.FRIENDNWORK_HEADER;
                else if (i <= myNetworks.size())
                    t = ITEM_TYPE.MYNETWORK_ITEM;
                else if (i == myNetworks.size() + 2)
                    t = ITEM_TYPE.FRIENDNETWORK_RETRIEVE_ITEM;
                else
                    t = ITEM_TYPE.FRIENDNETWORK_ITEM;
            } else {
                // Without own networks the fixed rows are matched by exact position, and every
                // position from 4 on is a friend network.
                if (i == 1)
                    t = ITEM_TYPE.MYNETWORK_ADD_ITEM;
                else if (i == 3)
                    t = ITEM_TYPE.FRIENDNETWORK_RETRIEVE_ITEM;
                else if (i == 2)
                    t = ITEM_TYPE.FRIENDNWORK_HEADER;
                else
                    t = ITEM_TYPE.FRIENDNETWORK_ITEM;
            }
        }
        return t;
    }

    private static class HeaderViewHolder {
        TextView textView;
    }

    private static class MyNetworkViewHolder {
        TextView nameTextview;
        Button shareBtn;
    }

    private static class FriendNetworkViewHolder {
        TextView nameTextview;
        TextView friendTextview;
        Button unlockBtn;
    }

    private static class MyNetworkAddViewHolder {
        TextView textView;
    }

    private static class FriendNetworkRetrieveViewHolder {
        TextView textView;
        ImageView imageView;
    }

    /**
     * Returns max minus download_count from the stored user; for example, 10 and 4 give 6. The
     * result is negative when download_count exceeds max, and it is 0 if either key cannot be
     * read.
     */
    private int getRemain() {
        JSONObject curUserObj = Utils.getLoggedinUserObj(ctx);
        int numRemain = 0;
        try {
            int max = curUserObj.getInt("max");
            int downloadCnt = curUserObj.getInt("download_count");
            numRemain = max - downloadCnt;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return numRemain;
    }

    private void downloadFile() {
        // The id is read before the task starts, so a later change to DataStore.friendNetwork does
        // not change which network gets reported.
        final int id = DataStore.friendNetwork.getId();
        new AsyncTask<String, Void, String>() {
            RequestHandler rh = new RequestHandler();
            KProgressHUD hud;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hud = KProgressHUD.create(ctx)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The spinner closes before parsing, so it disappears on the early-return and
                // exception paths too.
                hud.dismiss();
                JSONObject downloadResult = Utils.getJsonFromStr(s);
                if (downloadResult == null) {
                    Toast.makeText(ctx, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    String status = downloadResult.getString("status");
                    if (status.equals("success")) {
                        // getString on this key throws if the server leaves it out, and that also
                        // skips the list refresh below.
                        String isUpdatedDownloadCount = downloadResult.getString("is_updated_download_count");
                        if (isUpdatedDownloadCount.equals("1"))
                            updateCurrentUserDownloadCount();
                        // The refresh only happens when the adapter was built with a MainActivity
                        // as its context.
                        if (ctx instanceof MainActivity)
                            ((MainActivity) ctx).getNetworks();
                    } else {
                        Toast.makeText(ctx, downloadResult.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://wifi-app.example/api/download_file";
                HashMap<String, Object> postParams = new HashMap<>();
                // If the stored user has no readable id, the exception skips both puts and the
                // POST goes out with an empty map.
                try {
                    JSONObject curUser = Utils.getLoggedinUserObj(ctx);
                    int uid = curUser.getInt("id");
                    postParams.put("id", id);
                    postParams.put("user_id", uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return rh.sendPostRequest(URL, postParams);
            }
        }.execute();
    }

    private void updateCurrentUserDownloadCount() {
        JSONObject currentUser = Utils.getLoggedinUserObj(ctx);
        try {
            // Reads, changes and writes back the stored user: a download_count of 2 is saved as 3,
            // which getRemain and the retrieve row then read.
            int download_cnt = currentUser.getInt("download_count");
            download_cnt++;
            currentUser.put("download_count", download_cnt);
            Utils.saveLoggedinUser(ctx, currentUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectWifi() {
        // The network comes from the field set just before this call in the unlock button's
        // listener.
        FriendNetwork curFriendNetwork = DataStore.friendNetwork;

        String networkSSID = curFriendNetwork.getSsid();
        String networkKey = curFriendNetwork.getPassword();

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Android expects plain-text SSID and preSharedKey values wrapped in double quotes, hence
        // the format calls.
        wifiConfig.SSID = String.format("\"%s\"", networkSSID);
        wifiConfig.preSharedKey = String.format("\"%s\"", networkKey);

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 when the configuration is rejected, and this branch reports that
        // as being out of range.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1)
            Toast.makeText(ctx, "You need to be in close proximity to this network in order to connect.", Toast.LENGTH_SHORT).show();
        else {
            // Disconnecting, enabling with disableOthers set to true, and then reconnecting asks
            // the framework to switch the device to the new network.
            wifiManager.disconnect();
            boolean enabled = wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
            if (enabled) {
                Toast.makeText(ctx, "Checking internet connection", Toast.LENGTH_LONG).show();
                // The 10-second wait gives the connection time to come up before the internet
                // probe; the Handler posts back to the thread that called connectWifi, which here
                // is the click listener's main thread.
                final int delayTime = 10000;// milisecond
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Probes by opening a TCP connection to port 80 rather than sending ICMP.
                        new PingTask().execute("www.google.com", "80");

                    }
                }, delayTime);
            } else
                Toast.makeText(ctx, "Please double check the password, we are unable to connect with the password provided.", Toast.LENGTH_SHORT).show();
        }
    }

    private class PingTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0];
            // params must hold a host and then a port as text; parseInt throws on a port that is
            // not numeric.
            int port = Integer.parseInt(params[1]);
            boolean rs = false;
            try {
                // Any IOException, including an unknown host, leaves rs false.
                rs = pingURL(url, port);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rs;
        }

        protected void onPostExecute(Boolean result) {
            // Only a reachable host leads to downloadFile, so a network that was joined but has no
            // internet is never reported to the server.
            if (result)
                downloadFile();
            else
                Toast.makeText(ctx, "Can not connect to internet", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean pingURL(String hostname, int port) throws IOException {
        // The Socket constructor either connects or throws, so this returns true whenever it
        // returns at all, and try-with-resources closes the socket straight away.
        try (Socket socket = new Socket(hostname, port)) {
            return socket != null;
        }
    }
}
