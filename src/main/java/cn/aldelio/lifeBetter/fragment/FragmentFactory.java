/*
 * Creates a new fragment for a tab, chosen by the tab view's resource id; each call builds a fresh
 * instance.
 */
package cn.aldelio.lifeBetter.fragment;

import android.app.Fragment;

import cn.aldelio.slowHot.R;

/**
 * Fragment工厂，依据索引生成各个tab内容
 *
 */
public class FragmentFactory {
	
	public static Fragment getInstanceByIndex(int index){
		Fragment fragment = null;
			
		switch(index){
			case R.id.main:
				fragment = new MainFragment();
				break;
				
			case R.id.message:
				fragment = new MessageFragment();
                break;
				
			case R.id.follow:
				fragment = new FollowFragment();
                break;
				
			case R.id.personal:
				fragment = new PersonalFragment();
                break;
		}
		
		// An id matching no case leaves fragment null, so callers receive null.
		return fragment;
	}
}
