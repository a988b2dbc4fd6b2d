/*
 * Shows four tutorial layouts in a ViewPager with one button: each tap moves one page ahead, and
 * on the last page it starts MainActivity instead. The page listener switches the button image to
 * "start" on the last page and back to "next" elsewhere. The image and the click action test the
 * same condition, current item == adapter count − 1, so they stay in step.
 */
package jp.co.midelor.plusm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.apprelation.ozeki.R;

public class TutorialActivity extends Activity implements View.OnClickListener {

	private ImageButton nextButton;
	private ViewPager pager;
	private PageAdapter pageAdapter;

	@Override
	public void onClick(View v) {
		// NEXTボタン以外の場合は処理しない
		if (v.getId() != R.id.btnTutorial) {
			return;
		}

		// 最後のページまで到達した場合はスタート、NEXTボタン押下は最後の場合はスタートの動き
		if (pager.getCurrentItem() == pageAdapter.getCount() - 1) {
			// This activity is not finished here, so it remains in the back stack below
			// MainActivity.
			this.startActivity(new Intent(this, MainActivity.class));
		} else {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tutorial_activity);

		// NEXTボタンにクリックイベントをセット
		nextButton = findViewById(R.id.btnTutorial);
		nextButton.setOnClickListener(this);

		// ViewPagerをセットする
		pager = findViewById(R.id.viewPager);
		pageAdapter = new PageAdapter();
		pager.setAdapter(pageAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageSelected(int arg0) {
				// 最後のページ場合はボタン画像を変更
				if (pager.getCurrentItem() == pageAdapter.getCount() - 1) {
					nextButton.setImageResource(R.drawable.tutorial_btn_start);
				} else {
					nextButton.setImageResource(R.drawable.tutorial_btn_next);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});

	}

	/**
	 * ViewPager用のアダプタ
	 */
	private class PageAdapter extends PagerAdapter {

		// ViewPagerに表示するViewリソースID
		private int[] pageLayouts = {
				R.layout.tutorial_page1,
				R.layout.tutorial_page2,
				R.layout.tutorial_page3,
				R.layout.tutorial_page4,
		};

		/**
		 * ViewPageの件数を返却
		 */
		@Override
		public int getCount() {
			return pageLayouts.length;
		}

		/**
		 * オブジェクトを破棄
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the View that instantiateItem returned for this position, so removing it
			// undoes that method's addView.
			container.removeView((View) object);
		}

		/**
		 * オブジェクトを作成
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with no parent, so its root's layout_* attributes are not
			// applied. The view is then added by hand and returned as the key that
			// isViewFromObject compares against.
			View view = inflater.inflate(pageLayouts[position], null);
			container.addView(view);
			return view;
		}

		/**
		 * Viewとオブジェクト自体の関係性を返す
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}
}
