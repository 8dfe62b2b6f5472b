/*
 * A RecyclerView that reports single taps on its items to an OnItemClickListener. Every touch
 * passing the item touch listener is fed to a GestureDetector without being consumed, so scrolling
 * and child clicks keep working. When the detector sees a single tap, it finds the child under the
 * finger and reports it with its adapter position after playing the click sound.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private OnItemClickListener onItemClickListener;

    public RecyclerListView(Context context) {
        super(context);
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // Taps on empty space, or made while no listener is set, are ignored.
                if (child == null || onItemClickListener == null) {
                    return false;
                }
                int position = getChildAdapterPosition(child);
                // A child that has no adapter position is not reported.
                if (position == NO_POSITION) {
                    return false;
                }
                child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                onItemClickListener.onItemClick(child, position);
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false leaves the gesture to the RecyclerView itself.
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
