package qsbk.app.remix.ui.widget.carousel;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a CarouselViewPager: with two banners or more, the pages go on without end, page i
 * showing banner i % count; a change of the banners rebuilds every page.
 */
public abstract class CarouselPagerAdapter<T extends CarouselViewPager> extends PagerAdapter {

    protected final T mViewPager;

    public CarouselPagerAdapter(T viewPager) {
        mViewPager = viewPager;
    }

    public abstract int getRealDataCount();

    public abstract Object instantiateRealItem(ViewGroup container, int realPosition);

    @Override
    public int getCount() {
        int count = getRealDataCount();
        return count > 1 ? Integer.MAX_VALUE : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateRealItem(container, position % getRealDataCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mViewPager.restart();
    }
}
