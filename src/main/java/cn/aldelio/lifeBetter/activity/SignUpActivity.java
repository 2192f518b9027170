/*
 * Runs a three-step sign-up flow in one activity, choosing the screen from the "step" intent
 * extra: step 1 collects gender and birthday, step 2 a required head image and up to three public
 * photos, and step 3 up to three private photos. Picked images are kept as a Uri in each
 * ImageView's tag, and the upload methods later read that tag back. Uploads run on a worker thread
 * handed to startLoading, and each finishes with loadingOK. On success the worker posts a code to
 * msgHandler, which saves the next step locally and starts a fresh copy of this activity for that
 * step, or HomepageEditActivity after step 3.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.datepicker.CustomDatePicker;
import com.torderia.utils.widget.datepicker.DateFormatUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

public class SignUpActivity extends BaseActivity {

	/**
	 * Values for the "step" intent extra and the locally saved "step" parameter; onCreate builds a
	 * screen only for 101, 102 and 103, and msgHandler writes the following value after each
	 * successful submit.
	 */
	public static final int SIGN_UP_1 = 101, SIGN_UP_2 = 102, SIGN_UP_3 = 103,
			SIGN_UP_4 = 104, SIGN_UP_SUCCESS = 105;
	/**
	 * Message codes that worker threads post to msgHandler, one per step that finished without
	 * error.
	 */
	public static final int SUBMIT_GENDER_BIRTHDAY_SUCCESS = 1, SUBMIT_HEAD_AND_PUB_PIC_SUCCESS = 2,
			SUBMIT_PRI_PIC_SUCCESS = 3;
	/**
	 * Request codes for the picture pickers; onActivityResult maps each code back to exactly one
	 * ImageView, so adding a slot needs a new code, a listener and a switch case.
	 */
	public static final int SELECT_PIC_BY_PICK_HEADIMG = 1001, SELECT_PIC_BY_PICK_PHOTO_1 = 1002,
			SELECT_PIC_BY_PICK_PHOTO_2 = 1003, SELECT_PIC_BY_PICK_PHOTO_3 = 1004,
			SELECT_PIC_BY_PICK_PRI_PHOTO_1 = 1005, SELECT_PIC_BY_PICK_PRI_PHOTO_2 = 1006,
			SELECT_PIC_BY_PICK_PRI_PHOTO_3 = 1007;
	/**
	 * Created only on the step 1 screen by initDatePicker; on other steps it stays null.
	 */
	private CustomDatePicker mDatePicker;
	private TextView mTvSelectedDate;

	LinearLayout mLoadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each branch inflates its own layout and wires only the views that layout contains; a
		// view looked up from another step's layout would not be found.
		if (SIGN_UP_1 == getIntent().getIntExtra("step", 0)) {
			setContentView(R.layout.activity_signup1);
		
			findViewById(R.id.man).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag "check" is the only record of the chosen gender; the two
							// handlers keep exactly one view tagged, and the next button reads
							// these tags.
							findViewById(R.id.man_check).setTag("check");
							findViewById(R.id.woman_check).setTag("");
							((ImageView) findViewById(R.id.man_check))
								.setImageResource(R.drawable.ic_gender_selected);
							((ImageView) findViewById(R.id.woman_check))
								.setImageResource(R.drawable.ic_gender_unselected);
						}
					});
			findViewById(R.id.woman).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(R.id.man_check).setTag("");
							findViewById(R.id.woman_check).setTag("check");
							((ImageView) findViewById(R.id.man_check))
								.setImageResource(R.drawable.ic_gender_unselected);
							((ImageView) findViewById(R.id.woman_check))
								.setImageResource(R.drawable.ic_gender_selected);
						}
					});

			findViewById(R.id.birthday_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The picker is opened with the date currently shown, so it starts on
							// the last selection.
							mDatePicker.show(mTvSelectedDate.getText()
									.toString());
						}
					});
			
			findViewById(R.id.next).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String birthday = ((TextView) findViewById(R.id.birthday)).getText().toString();
							String gender = "";
							// If neither view carries "check", nothing has been chosen yet, so the
							// user is asked to pick and no request is sent.
							if("check".equals(findViewById(R.id.man_check).getTag())){
								gender = "man";
							}else if("check".equals(findViewById(R.id.woman_check).getTag())){
								gender = "woman";
							}else{
								makeToast("请选择你的性别");
								return;
							}
							submitGenderAndBirthday(gender, birthday);
						}
					});
			
			// Must be assigned before initDatePicker, which writes the starting date into this
			// view.
			mTvSelectedDate = (TextView) findViewById(R.id.birthday);
			initDatePicker();
		} else if (SIGN_UP_2 == getIntent().getIntExtra("step", 0)) {
			setContentView(R.layout.activity_signup2);

			MyUtils.setViewWH(findViewById(R.id.headimg), 0.3f, 0.3f);
			MyUtils.setViewWH(findViewById(R.id.pub_img_1), 0.3f, 0.3f);
			MyUtils.setViewWH(findViewById(R.id.pub_img_2), 0.3f, 0.3f);
			MyUtils.setViewWH(findViewById(R.id.pub_img_3), 0.3f, 0.3f);

			findViewById(R.id.headimg).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_HEADIMG);
						}
					});
			findViewById(R.id.pub_img_1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO_1);
						}
					});
			findViewById(R.id.pub_img_2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO_2);
						}
					});
			findViewById(R.id.pub_img_3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO_3);
						}
					});
			findViewById(R.id.submit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							submitHeadAndPubImg();
						}
					});

		} else if (SIGN_UP_3 == getIntent().getIntExtra("step", 0)) {
			setContentView(R.layout.activity_signup3);
			
			MyUtils.setViewWH(findViewById(R.id.pri_img_1), 0.3f, 0.3f);
			MyUtils.setViewWH(findViewById(R.id.pri_img_2), 0.3f, 0.3f);
			MyUtils.setViewWH(findViewById(R.id.pri_img_3), 0.3f, 0.3f);
			findViewById(R.id.pri_img_1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PRI_PHOTO_1);
						}
					});
			findViewById(R.id.pri_img_2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PRI_PHOTO_2);
						}
					});
			findViewById(R.id.pri_img_3).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, SELECT_PIC_BY_PICK_PRI_PHOTO_3);
						}
					});
			findViewById(R.id.submit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							submitPriImg();
						}
					});

		}
		// Every step's layout has to contain this view, because all three branches reach this
		// line. Its empty click listener takes taps while it is shown, so the views underneath do
		// not get them.
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	/**
	 * The network calls can't run on the UI thread, so they go on a worker thread, and loadingOK
	 * is called whether or not the submit succeeded.
	 */
	public void submitGenderAndBirthday(final String gender,
			final String birthday) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loadGenderAndBirthdaySubmitData(gender, birthday);
				loadingOK();
			}
		});
		startLoading(thread, mLoadingLayout);
	}

	/**
	 * Sends gender and birthday as two separate "updateInfo" posts. It moves on only when both
	 * posts return a JSON object. The "result" field is not checked here, unlike the image
	 * uploads.
	 */
	public void loadGenderAndBirthdaySubmitData(String gender, String birthday) {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("requestType", "updateInfo");
		params.put("gender", gender);
		JSONObject obj = HTTPUtils.postSimple(this,
				"https://www.app-backend.example/api/UserController?", params);
		params = new HashMap<String, String>();
		params.put("requestType", "updateInfo");
		params.put("birthday", mTvSelectedDate.getText().toString());
		JSONObject obj2 = HTTPUtils.postSimple(this,
				"https://www.app-backend.example/api/UserController?", params);

		if (null != obj && null != obj2) {
			// The step change is posted to msgHandler rather than done here, because starting
			// activities and finishing belong on the UI thread.
			Message message = msgHandler.obtainMessage();
			message.what = SUBMIT_GENDER_BIRTHDAY_SUCCESS;
			msgHandler.sendMessage(message);
		} else {
			makeToast("网络异常sign");
		}
	}

	/**
	 * Uploads the head image and then each public photo slot in order, 1 to 3, on a worker thread.
	 * A failed upload leaves the user on step 2.
	 */
	public void submitHeadAndPubImg() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 头像和每张照片都上传成功才进入下一步，有一张失败就停下
				boolean uploaded = loadHeadImgSubmitData();
				
				// A null tag means the slot was never filled, so it is skipped and does not count
				// as a failure; only the head image is required.
				if(uploaded && findViewById(R.id.pub_img_1).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pub_img_1, "public");
				}
				if(uploaded && findViewById(R.id.pub_img_2).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pub_img_2, "public");
				}
				if(uploaded && findViewById(R.id.pub_img_3).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pub_img_3, "public");
				}

				// On any failure no message is sent and the screen stays as it is; the toast from
				// the failed call tells the user why.
				if (uploaded) {
					msgHandler.sendEmptyMessage(SUBMIT_HEAD_AND_PUB_PIC_SUCCESS);
				}
				loadingOK();
			}
		});
		startLoading(thread, mLoadingLayout);
	}
	

	/**
	 * 上传头像；服务器确认成功时返回true
	 */
	public boolean loadHeadImgSubmitData() {
		// Every call builds a new parameter map, so an image from an earlier call can't leak into
		// this request.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestType", "updateHeadImg");
		try {
			// The tag is set only in onActivityResult after a successful pick, so null means the
			// user has not chosen a head image.
			if (findViewById(R.id.headimg).getTag() == null) {
				makeToast("您还没有上传头像！");
				return false;
			}
			// The Uri stored in the tag is turned into a file path and decoded; if the decode
			// fails, bitmap is null.
			Bitmap bitmap = BitmapFactory.decodeFile(getImageAbsolutePath(SignUpActivity.this, 
					(Uri) findViewById(R.id.headimg).getTag()));
			// Scale down so that neither side exceeds 500 pixels; a picture that can't be read stays null
			if (bitmap != null && bitmap.getWidth() > 500)
				bitmap = scaleBitmap(
						bitmap,
						(float) 500
								/ bitmap.getWidth());
			// This check sees the bitmap already scaled for width. For example, a width of 1000
			// gives a factor of 500/1000 = 0.5, and the height is then tested against 500 again.
			if (bitmap != null && bitmap.getHeight() > 500)
				bitmap = scaleBitmap(
						bitmap,
						(float) 500
								/ bitmap.getHeight());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// If the bitmap is null, no "imageCode" is added, and the request is still sent
			// without an image.
			if (null != bitmap) {
				// JPEG at quality 70 keeps the upload small; the bytes are then Base64-encoded so
				// they can travel as a form string.
				bitmap.compress(Bitmap.CompressFormat.JPEG,
						70, baos);
				byte[] imageBytes = baos.toByteArray();
				// The URL-safe alphabet uses '-' and '_' instead of '+' and '/', with no line
				// breaks, so the value can sit in form parameters without escaping.
				String base64ImageEnc = Base64.encodeBase64URLSafeString(imageBytes);
				params.put("imageCode", base64ImageEnc);
			}
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The server's "message" is shown whatever the outcome. A missing "message" only prints a
		// stack trace, and the result is still evaluated.
		JSONObject obj = HTTPUtils.postSimple(this,
				"https://www.app-backend.example/api/UserController?", params);
		if (null != obj) {
			try {
				makeToast(obj.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// True only when a response came back and its "result" equals URLManager.RESPONSE_SUCCESS;
		// a null response or any other result counts as failure.
		return null != obj && URLManager.RESPONSE_SUCCESS.equals(obj.optString("result"));
	}
	
	/**
	 * 上传一张照片；服务器确认成功时返回true
	 */
	public boolean loadPubImgSubmitData(int id, String type) {
		// Used for both public and private photos; the type argument ("public" or "private") is
		// the only thing that differs in the "addPic" request.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestType", "addPic");
		params.put("type", type);
		try {
			if (findViewById(id).getTag() == null) {
				makeToast("您还没有上传头像！");
				return false;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(getImageAbsolutePath(SignUpActivity.this, 
					(Uri) findViewById(id).getTag()));
			// Scale down so that neither side exceeds 500 pixels; a picture that can't be read stays null
			if (bitmap != null && bitmap.getWidth() > 500)
				bitmap = scaleBitmap(
						bitmap,
						(float) 500
								/ bitmap.getWidth());
			if (bitmap != null && bitmap.getHeight() > 500)
				bitmap = scaleBitmap(
						bitmap,
						(float) 500
								/ bitmap.getHeight());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (null != bitmap) {
				bitmap.compress(Bitmap.CompressFormat.JPEG,
						70, baos);
				byte[] imageBytes = baos.toByteArray();
				String base64ImageEnc = Base64.encodeBase64URLSafeString(imageBytes);
				params.put("imageCode", base64ImageEnc);
			}
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject obj = HTTPUtils.postSimple(this,
				"https://www.app-backend.example/api/UserController?", params);
		if (null != obj) {
			try {
				makeToast(obj.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null != obj && URLManager.RESPONSE_SUCCESS.equals(obj.optString("result"));
	}
	
	/**
	 * Uploads the private photo slots in order and stops at the first one that fails.
	 */
	public void submitPriImg() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Starting from true means that if no private photo was picked, nothing is
				// uploaded and the flow still moves on to the next screen.
				boolean uploaded = true;
				if(findViewById(R.id.pri_img_1).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pri_img_1, "private");
				}
				if(uploaded && findViewById(R.id.pri_img_2).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pri_img_2, "private");
				}
				if(uploaded && findViewById(R.id.pri_img_3).getTag() != null){
					uploaded = loadPubImgSubmitData(R.id.pri_img_3, "private");
				}

				if (uploaded) {
					msgHandler.sendEmptyMessage(SUBMIT_PRI_PIC_SUCCESS);
				}
				loadingOK();
			}
		});
		startLoading(thread, mLoadingLayout);
	}

	/**
	 * Created as the activity is built, so it handles messages on the UI thread, where starting
	 * and finishing activities is allowed.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@Override
		@SuppressLint({ "HandlerLeak", "NewApi" })
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUBMIT_GENDER_BIRTHDAY_SUCCESS:
				// The step reached is written to local parameters before the next screen starts.
				// The current activity is then finished, so Back does not return to a completed
				// step.
				MyUtils.setLocalParam("step", String.valueOf(SIGN_UP_2));
				Intent intent = new Intent(SignUpActivity.this, SignUpActivity.class);
				intent.putExtra("step", SIGN_UP_2);
				startActivity(intent);
				finish();
				break;
			case SUBMIT_HEAD_AND_PUB_PIC_SUCCESS:
				MyUtils.setLocalParam("step", String.valueOf(SIGN_UP_3));
				intent = new Intent(SignUpActivity.this, SignUpActivity.class);
				intent.putExtra("step", SIGN_UP_3);
				startActivity(intent);
				finish();
				break;
			case SUBMIT_PRI_PIC_SUCCESS:
				MyUtils.setLocalParam("step", String.valueOf(SIGN_UP_4));
				// Step 3 is the last screen handled here; SIGN_UP_4 is handed on to
				// HomepageEditActivity.
				intent = new Intent(SignUpActivity.this, HomepageEditActivity.class);
				intent.putExtra("step", SIGN_UP_4);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Shows a fixed starting date in the text view, then builds the picker, whose callback writes
	 * each chosen date back into the same view.
	 */
	private void initDatePicker() {
		mTvSelectedDate.setText(DateFormatUtils.long2Str(631123200000l, false));

		// 通过时间戳初始化日期，毫秒级别

		mDatePicker = new CustomDatePicker(this, new CustomDatePicker.Callback() {
			@Override
			public void onTimeSelected(long timestamp) {
				mTvSelectedDate.setText(DateFormatUtils.long2Str(timestamp,
						false));
			}
		}, 1, 1199116800000l);
		// 不允许点击屏幕或物理返回键关闭
		mDatePicker.setCancelable(false);
		// 不显示时和分
		mDatePicker.setCanShowPreciseTime(false);
		// 不允许循环滚动
		mDatePicker.setScrollLoop(false);
		// 不允许滚动动画
		mDatePicker.setCanShowAnim(false);
	}

	/**
	 * 用户选中图片并返回后，回调此函数，传入图片路径等信息
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick is ignored, so any image and tag from an earlier pick stay in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_PIC_BY_PICK_HEADIMG:
				if (null != data) {
					// The same Uri is both displayed and stored as the tag, so the image the user
					// sees is the one that gets uploaded.
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.headimg)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.headimg)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PHOTO_1:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pub_img_1)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pub_img_1)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PHOTO_2:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pub_img_2)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pub_img_2)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PHOTO_3:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pub_img_3)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pub_img_3)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PRI_PHOTO_1:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pri_img_1)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pri_img_1)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PRI_PHOTO_2:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pri_img_2)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pri_img_2)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_PIC_BY_PICK_PRI_PHOTO_3:
				if (null != data) {
					Uri selectedImage = data.getData();
					try {
						((ImageView) findViewById(R.id.pri_img_3)).setImageURI(selectedImage);
						((ImageView) findViewById(R.id.pri_img_3)).setTag(selectedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

}
