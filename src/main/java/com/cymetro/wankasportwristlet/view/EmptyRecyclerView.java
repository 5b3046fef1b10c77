/*
 * Extends RecyclerView so that an optional empty view is shown in its place whenever the adapter
 * has no items. The swap runs in updateEmptyView, which is called when the empty view or the
 * adapter is set, and from an observer that follows the current adapter.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

 private View emptyView;

 public EmptyRecyclerView(Context context) {
     super(context);
 }

 public EmptyRecyclerView(Context context, AttributeSet attrs) {
     super(context, attrs);
 }

 public EmptyRecyclerView(Context context, AttributeSet attrs,
             int defStyleAttr) {
     super(context, attrs, defStyleAttr);
 }

 /**
  * 初始化时设置emptyview
  */
 public void setEmptyView(View emptyView) {
     this.emptyView = emptyView;
     updateEmptyView();
 }

 private void updateEmptyView() {
     if (emptyView != null && getAdapter() != null) {
         // Both the empty view and an adapter are needed; until both exist, visibility is left
         // alone. Zero items hides the list and shows the empty view.
         final boolean emptyViewVisible = getAdapter().getItemCount() <= 0;
         setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
         emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
     }
 }

 @Override
 public void setAdapter(RecyclerView.Adapter adapter) {
     final RecyclerView.Adapter oldAdapter = getAdapter();
     // The observer is moved off the old adapter first, so the old adapter's later changes no
     // longer toggle this view.
     if (oldAdapter != null) {
         oldAdapter.unregisterAdapterDataObserver(adapterObserver);
     }
     super.setAdapter(adapter);
     if (adapter != null) {
         adapter.registerAdapterDataObserver(adapterObserver);
     }
     updateEmptyView();
 }

 // 监听adapter改变
 private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver(){
  

     // A full change and the inserts and removals that change the item count refresh.
     @Override
     public void onChanged() {
         super.onChanged();
         updateEmptyView();
     }

     @Override
     public void onItemRangeInserted(int positionStart, int itemCount) {
         updateEmptyView();
     }

     @Override
     public void onItemRangeRemoved(int positionStart, int itemCount) {
         updateEmptyView();
     }

 };

}
