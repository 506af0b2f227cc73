/*
 * RecyclerView adapter for Contact entries that uses two row types chosen by each contact's
 * status. Status "0" gets the full contact_item row with name, number, a flag and a join/invite
 * button. Any other status gets contact_item_2, which is bound with nothing. Tapping the invite
 * button of a contact not yet joined opens the SMS composer to that number with a prepared
 * invitation text, then marks the contact as sent.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.valtebex.Bean.Contact;
import org.valtebex.warning.R;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    public final int HAVE_FIND = 0x1,NONE_FIND = 0x2;
    private Context context;
    private List<Contact> list ;
    private LayoutInflater layoutInflater;

    public ContactAdapter(Context context,ArrayList<Contact> data){
        this.context =context;
        this.list = data;
        layoutInflater = LayoutInflater.from(context);
    }
    @Override
    public int getItemCount() {
       return list.size();

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any type other than HAVE_FIND, including NONE_FIND, gets the plain row.
        if (viewType != HAVE_FIND){
                view = layoutInflater.inflate(R.layout.contact_item_2,parent,false);
               ContactAdapter.MidumHolder holder = new ContactAdapter.MidumHolder(view);
           return holder;
         }else{
             view =    layoutInflater.inflate(R.layout.contact_item,parent,false);
             ContactAdapter.ContactHolder holder = new ContactAdapter.ContactHolder(view);
            return holder;
         }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Plain rows have no fields to fill, so binding stops here.
        if (holder instanceof MidumHolder)
            return ;
        final Contact  contact = list.get(position);
        final ContactHolder contactHolder = (ContactHolder) holder;
        contactHolder.contact_number.setText( contact.getNumber());
        contactHolder.contact_name.setText(contact.getName());
        // Type "1" marks an already-joined contact: the flag is selected and the button shows the
        // joined icon. Other types show the invite icon.
        if (contact.getType().equals("1")){
            contactHolder.contact_flag.setSelected(true);
            contactHolder.contact_join.setImageResource(R.mipmap.have);
        }else{
            contactHolder.contact_flag.setSelected(false);
            contactHolder.contact_join.setImageResource(R.mipmap.invivate);
        }
        contactHolder.contact_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joined contacts, and contacts already invited through this button (isSend "1"),
                // ignore taps so no second SMS screen opens.
                if (contact.getType().equals("1")){
                    return ;
                }
                if (contact.getIsSend().equals("1")){
                    return ;
                }
                // The smsto: URI with ACTION_SENDTO opens an SMS app addressed to the number, and
                // the sms_body extra pre-fills the message.
                Uri smsToUri = Uri.parse("smsto:"+contact.getNumber());
                Intent intent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );
                intent.putExtra("sms_body", "我已经加入CCSER儿童失踪预警，将失踪终止在第一时间！一起成为安全守护的力量吧，点击下载App：http://app.example/download");
                context.startActivity(intent);
                // The flag is written on the Contact object held in the list, so later taps on the
                // same contact return early.
                contact.setIsSend("1");
                contactHolder.contact_join.setImageResource(R.mipmap.haveinvivate);
            }
        });


    }

    @Override
    public int getItemViewType(int position) {
         // status must be non-null; "0" maps to HAVE_FIND, and "1" and every other value map to
         // NONE_FIND.
         switch (( list.get(position)).getStatus()){
             case  "0":
                 return HAVE_FIND;
             case  "1":
                 return NONE_FIND;
             default:
                 return NONE_FIND;
         }
    }

    public class ContactHolder extends RecyclerView.ViewHolder {
        TextView contact_name, contact_number;
        ImageView contact_flag, contact_join;
        public ContactHolder(View view) {
            super(view);
            contact_name = (TextView) view.findViewById(R.id.contact_dispalyname);
            contact_number = (TextView) view.findViewById(R.id.contact_number);
            contact_flag= (ImageView) view.findViewById(R.id.contact_flag);
            contact_join = (ImageView) view.findViewById(R.id.join_and_invivate);
        }
    }
    public class MidumHolder extends RecyclerView.ViewHolder {

        public MidumHolder(View itemView) {
            super(itemView);
        }
    }
}
