/*
 * Lists login users in a RecyclerView, each row showing a category name and an employee name, and
 * reports a tapped row's user to a UserSelectListener. onCreateViewHolder inflates a row and finds
 * its two text views once. onBindViewHolder fills them and sets the click listener for the user at
 * that position.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aparajitha.obsanex.R;

import java.util.List;

import login.LoginUser;

public class UserRecyclerAdapter extends RecyclerView.Adapter<UserRecyclerAdapter.UserViewHolder> {
    Context context;
    List<LoginUser> items;
    UserSelectListener listener;

    public UserRecyclerAdapter(Context context, List<LoginUser> items, UserSelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final LoginUser user = this.items.get(position);
        // A new listener is set on every bind, so a recycled row reports the user it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, taps do nothing.
                if (listener != null)
                    listener.onUserSelected(user);
            }
        });
        holder.categoryText.setText(user.getCategoryName());
        // codeText gets the employee name from getEmpName.
        holder.codeText.setText(user.getEmpName());
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_login_user, parent, false);
        return new UserViewHolder(view);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private TextView categoryText;
        private TextView codeText;

        public UserViewHolder(View v) {
            super(v);
            categoryText = v.findViewById(R.id.user_category);
            codeText = v.findViewById(R.id.employee_code_name);
        }
    }

    public interface UserSelectListener {
        public void onUserSelected(LoginUser user);
    }
}
