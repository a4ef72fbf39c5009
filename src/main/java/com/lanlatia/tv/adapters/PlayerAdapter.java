/*
 * Shows the compatible PlayerModel entries as cards, with one selected card drawn grey and the
 * rest white. The selection starts at the first card, or at the player whose id is saved under
 * "last_selected_player_id" if one matches. Binding the selected card marks its model selected and
 * writes its id under "buttonClickedID". A card click moves the selection, rebinds the old and new
 * cards and notifies the OnPlayerClickListener.
 */
package com.lanlatia.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.models.PlayerModel;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {

    private List<PlayerModel> players;
    /**
     * An index into the filtered players list, not a player id; the default 0 selects the first
     * card.
     */
    private int selectedPosition = 0;
    private OnPlayerClickListener playerClickListener;
    private Context context;


    public interface OnPlayerClickListener {
        void onPlayerClick(PlayerModel player, int position);
    }

    /**
     * Keeps only players whose isCompatible() is true, in the given order, so positions count
     * compatible players only. If the saved id matches none of them, the selection stays at 0.
     */
    public PlayerAdapter(Context context, List<PlayerModel> players) {
        this.context = context;
        this.players = new ArrayList<>();
        for (PlayerModel player : players) {
            if (player.isCompatible()) {
                this.players.add(player);
            }
        }
        int oldSelectedId = Stash.getInt("last_selected_player_id", -1);
        if (oldSelectedId != -1){
            setSelectedPlayer(oldSelectedId);
        }
    }

    public void setPlayerClickListener(OnPlayerClickListener listener) {
        this.playerClickListener = listener;
    }

    @NonNull
    @Override
    public PlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_item, parent, false);
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlayerViewHolder holder, int position) {
        PlayerModel player = players.get(position);
        holder.playerName.setText(player.getName());
        holder.playerIcon.setImageResource(player.getIconResource());

        // Selection is both drawn and stored in the model here, so each model's selected flag
        // follows the latest bind of its row.
        if (selectedPosition == position) {
            holder.playerCardView.setCardBackgroundColor(context.getResources().getColor(R.color.grey));
            player.setSelected(true);
            // Every bind of the selected card rewrites this id, so the stored value follows the
            // highlighted card.
            Stash.put("buttonClickedID", player.getId());
        } else {
            holder.playerCardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            player.setSelected(false);
        }

        // Example: with card 1 selected, clicking card 3 sets selectedPosition to 3 and rebinds
        // cards 1 and 3, and the rebind of card 3 stores its id. The listener receives the
        // position captured when the card was bound.
        holder.playerCardView.setOnClickListener(v -> {
            int previousPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();

            if (previousPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousPosition);
            }
            notifyItemChanged(selectedPosition);

            if (playerClickListener != null) {
                playerClickListener.onPlayerClick(player, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    /**
     * Returns null when the list is empty, because 0 is then not below the size.
     */
    public PlayerModel getSelectedPlayer() {
        if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < players.size()) {
            return players.get(selectedPosition);
        }
        return null;
    }

    /**
     * Selects the first player with a matching id and redraws every card. An id that matches no
     * player changes nothing.
     */
    public void setSelectedPlayer(int playerId) {
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getId() == playerId) {
                selectedPosition = i;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Rebinds only the selected card, which redraws its highlight; it does not request focus.
     */
    public void focusOnSelectedItem() {
        notifyItemChanged(selectedPosition);
    }

    public static class PlayerViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView playerCardView;
        ImageView playerIcon;
        TextView playerName;

        public PlayerViewHolder(@NonNull View itemView) {
            super(itemView);
            playerCardView = itemView.findViewById(R.id.playerCardView);
            playerIcon = itemView.findViewById(R.id.playerIcon);
            playerName = itemView.findViewById(R.id.playerName);
        }
    }
}
