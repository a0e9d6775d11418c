/*
 * Shows presentation slides as pages of a ViewPager, one child VideoPPTFragment per URL, each
 * created with the flag false. newInstance stores the URL array in the arguments, and
 * onViewCreated reads it back to build the pages. The previous and next buttons move one page at a
 * time and are clamped to the first and last pages. The pager starts on the first slide.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AliLivePptFragment extends BaseFragment {

  private ViewPager viewPager;
  private ImageView prevButton;
  private ImageView nextButton;

  /**
   * The array is stored as-is in the arguments and must be non-null, because onViewCreated reads
   * its length.
   */
  public static AliLivePptFragment newInstance(String[] urls) {
    AliLivePptFragment aliLivePptFragment = new AliLivePptFragment();
    Bundle args = new Bundle();
    args.putStringArray("urls", urls);
    aliLivePptFragment.setArguments(args);
    return aliLivePptFragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_ali_live_ppt, null);
    viewPager = (ViewPager) root.findViewById(R.id.vp_ppt);
    prevButton = (ImageView) root.findViewById(R.id.iv_ppt_pre);
    nextButton = (ImageView) root.findViewById(R.id.iv_ppt_next);
    return root;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    String[] urls = args.getStringArray("urls");
    // Each URL becomes one page, in array order.
    ArrayList<Fragment> list = new ArrayList<>();
    for (int i = 0; i <urls.length ; i++) {
      list.add(VideoPPTFragment.newInstance(urls[i],false));
    }
    // The child fragment manager makes the slide pages nested fragments of this one.
    final FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager()
        , list);
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      @Override
      public void onPageSelected(int position) {
      }
      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On the first page, index becomes -1 and is clamped to 0, so the pager stays put.
        int index = viewPager.getCurrentItem() - 1;
        if (index <= 0) {
          index = 0;
        }
        viewPager.setCurrentItem(index);
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // For example, with 3 slides on item 2, index 3 is clamped back to 2.
        int index = viewPager.getCurrentItem() + 1;
        if (index >= adapter.getCount()) {
          index = adapter.getCount() - 1;
        }
        viewPager.setCurrentItem(index);
      }
    });
    // The pager opens on the first slide.
    viewPager.setCurrentItem(0);
  }

}
