/*
 * Builds a tab strip over a ViewPager: one SelectableTitleView per title goes into the header, and
 * a ViewPager is created in code with the caller's id and fed the fragment list through
 * PagesAdapter. Tab clicks move the pager, and page changes recolor the tabs through selectTab, so
 * both directions meet there. Titles and fragments are expected at matching indices, and the
 * no-argument constructor leaves both lists empty.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talletia.signal.R;
import com.talletia.signal.component.SelectableTitleView;
import com.talletia.signal.log.Logger;

import java.util.ArrayList;

public class PagesFragment extends Fragment {  
	private static final String PAGES_TAG = "FragmentPages";
	
	private LinearLayout headLayout;
	private ViewPager viewPager;
	private LinearLayout pagesLayout;
	private PagesAdapter pagerAdapter;
	private ArrayList<SelectableTitleView> headItems = new ArrayList<SelectableTitleView>(); // title view
	private ArrayList<String> titles = new ArrayList<String>(); //title list
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	/**
	 * The pager needs a view id because FragmentPagerAdapter builds each page fragment's tag from
	 * its container id.
	 */
	private int viewPagerId;

	
	public PagesFragment(){
	
	}
	
    public PagesFragment(ArrayList<String> titles, ArrayList<Fragment> fragments, int viewPagerId) {  
	super();  
	this.titles=titles;
	this.fragments=fragments;	
	this.viewPagerId=viewPagerId;
	
	Logger.info(PAGES_TAG, "FragmentPages");
	Logger.info(PAGES_TAG, "FragmentPages items=" + this.titles.toString());
     } 
	

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
                             Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.fragment_pages, container, false);  
        initViews(view);
		// headItems.get(0) here requires at least one title.
		selectTab(0);
        return view;  
    }  
    
    private void initViews(View view) {
		headLayout = view.findViewById(R.id.fragment_head_layout);
		// Cleared so that recreating the view does not keep tabs from an earlier view.
		headItems.clear();
		for(int i=0; i<titles.size(); i++ ) {
			SelectableTitleView headItem = new SelectableTitleView(headLayout.getContext(), titles.get(i), i);
			headItem.setOnClickListener(new TabClickListener());
			headItems.add(headItem);
			headLayout.addView(headItem);
		}
		
		viewPager = new ViewPager(view.getContext());
		viewPager.setId(viewPagerId);
		pagesLayout = view.findViewById(R.id.fragment_pages_layout);
		pagesLayout.addView(viewPager);
		// Pages are managed by the same FragmentManager that holds this fragment.
		pagerAdapter = new PagesAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter); 
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	
	private void selectTab(int selectItem) {
		// All tabs are reset before one is highlighted, so exactly one shows as selected.
		for(SelectableTitleView headItem : headItems) {
			headItem.setColor(false);	
		}
		headItems.get(selectItem).setColor(true);
	}
	
	public class PagesAdapter  extends android.support.v13.app.FragmentPagerAdapter {  
		public PagesAdapter(FragmentManager manager) {  
			 super(manager);  
		}  
		  
		@Override  
		public Fragment getItem(int position) {  
			    // Out-of-range positions return null instead of throwing.
			    if (position < 0 || position >= fragments.size()) {  
			            return null;  
			    }  
			    return fragments.get(position);  
		 }  
		  
		 @Override  
		 public int getCount() {  
		 	 return fragments.size();  
		 }  				
	}
	
	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The clicked view's tag must hold an Integer position; the resulting page change then
			// highlights the tab through onPageSelected.
			int clickItem = (Integer) v.getTag();
			viewPager.setCurrentItem(clickItem);
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
	
		// a page became selected: highlight its tab
		@Override
		public void onPageSelected(int pagePosition) {
			selectTab(pagePosition);
			
		}
	
	}
	
}
