/*
 * Base for fragments that show one text screen: onCreateView inflates a shared layout, asks the
 * subclass for its text through initContent and puts it in the layout's content view. Subclasses
 * also supply initInterface and showAD, which this class itself does not call.
 */
package com.torderia.utils.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

@SuppressLint("NewApi")
public abstract class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}
	
	/**
	 * 初始化界面接口
	 */
	public abstract void initInterface();
	
	/**
	 * 初始化内容
	 * @return 内容数据
	 */
	public abstract String initContent();
	
	/**
	 * 展示广告
	 */
	public abstract void showAD();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment, null);
		TextView txt_content = (TextView)v.findViewById(R.id.txt_content);
		
		String content = initContent();
		txt_content.setText(content);
		
		return v;
	}
	
}
