/*
 * Drives a RecyclerView of live chat messages over the list passed in at construction. addMessages
 * puts each new batch at the front and signals each insertion on its own. onBindViewHolder shows a
 * message in either the "own" or the "other" bubble, depending on whether its customer email
 * equals the email given at construction. Binding an own message that has a colour value also
 * writes that value into static fields of the two live activities, so this adapter affects state
 * outside itself.
 */
package app.live.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.model.ChatMessage;

import com.qualaro.phulkari.R;
import com.qualaro.robin.activity.AgoraLiveAudienceActivity;
import com.qualaro.robin.activity.AgoraLiveBroadcastActivity;
import com.qualaro.widget.other.FontTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.ChatViewHolder> {

    private ArrayList<ChatMessage> messages = null;
    /**
     * Compared with each message's customer email; when it is empty, onBindViewHolder changes
     * nothing, and the recycled holder keeps whatever bubble visibility and text it had.
     */
    String currentUserEmail = "";

    public LiveChatAdapter(ArrayList<ChatMessage> messagesList, Context context, String currentUserEmail) {
        messages = messagesList;
        this.currentUserEmail = currentUserEmail;
    }

    /**
     * Inserts the batch in order at indices 0 to n-1, so it lands ahead of the existing messages
     * and keeps its own order; for example, existing [C] plus batch [A, B] gives [A, B, C], with
     * one insert notification per item.
     */
    public void addMessages(ArrayList<ChatMessage> messagesList, Boolean isNewMessage) {
        int lenth = messages.size();
        for (int i = 0; i < messagesList.size() ; i++) {
            messages.add(i, messagesList.get(i));
            notifyItemInserted(i);
        }
        Log.d("Print Set SIZE DATA ", String.valueOf(messagesList.size()));
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so the count is 0 instead of throwing.
        if (null == messages ) {
            messages = new ArrayList<>();
        }
        return messages.size();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        ChatMessage chatMessage = messages.get(position);

        // Twelve-hour hours and minutes joined by a dot, plus the AM/PM marker; for example, 14:05
        // shows as "02.05 PM".
        @SuppressLint("SimpleDateFormat") DateFormat format = new SimpleDateFormat("hh.mm a");
        String time = format.format(new Date(chatMessage.getTime_stamp()));
        if (null != chatMessage) {
            try {
                if (!currentUserEmail.isEmpty()) {
                    // Own messages fill the own bubble and then hide the sender name, because only
                    // the other bubble shows who wrote the message.
                    if (chatMessage.getCustomer_email().equals(currentUserEmail)) {
                        holder.ownLayout.setVisibility(View.VISIBLE);
                        holder.otherLayout.setVisibility(View.GONE);
                        holder.ownUser.setText(chatMessage.getCustomer_name());
                        holder.ownMessage.setText(chatMessage.getMessage());
                        holder.ownTime.setText(time);
                        // The colour value of each own message bound is copied into static fields
                        // of both live activities, so the last own message bound decides those
                        // fields.
                        if (!chatMessage.getColor_hex().isEmpty()){
                            AgoraLiveAudienceActivity.deviceUserId = chatMessage.getColor_hex();
                            AgoraLiveBroadcastActivity.userId = chatMessage.getColor_hex();
                        }
                        holder.ownUser.setVisibility(View.GONE);
                    } else {
                        holder.otherLayout.setVisibility(View.VISIBLE);
                        holder.ownLayout.setVisibility(View.GONE);
                        holder.otherUser.setText(chatMessage.getCustomer_name());
                        holder.otherMessage.setText(chatMessage.getMessage());
                        holder.otherTime.setText(time);
                    }
                }
            } catch (Exception e) {
                // Any exception, for example from a null email or colour field, hides both
                // bubbles, so the row shows nothing rather than content left over from a recycled
                // holder.
                holder.otherLayout.setVisibility(View.GONE);
                holder.ownLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }

        }
    }

    /**
     * Looks up both bubble layouts and their three text views once per holder; onBindViewHolder
     * then only switches which layout is visible and sets text.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ownLayout, otherLayout;
        FontTextView otherMessage, otherTime, otherUser;
        FontTextView ownUser, ownTime, ownMessage;

        public ChatViewHolder(View itemView) {
            super(itemView);

            if (itemView != null) {
                ownLayout = itemView.findViewById(R.id.llOwnChatView);
                otherLayout = itemView.findViewById(R.id.llOtherChatView);

                otherMessage = itemView.findViewById(R.id.tvOtherMessage);
                otherTime = itemView.findViewById(R.id.tvOtherTime);
                otherUser = itemView.findViewById(R.id.tvOtherUser);

                ownUser = itemView.findViewById(R.id.tvOwnUser);
                ownTime = itemView.findViewById(R.id.tvOwnTime);
                ownMessage = itemView.findViewById(R.id.tvOwnMessage);
            }
        }
    }

}
