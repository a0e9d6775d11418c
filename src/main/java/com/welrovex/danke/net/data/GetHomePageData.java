/*
 * Requests the home page with no query string and an empty parameter map, and reads the whole page
 * as one HomePageData. Each section of the page is a field holding its own bean, most of them a
 * title plus a list of items. Most items name a target with a targetType, targetName and targetId
 * triple, either inline or through the shared TargetBean. GetEnglishOnLineData reuses ShapeBean,
 * LiveBean and CategoriesBean. FreeBean and OpenBean wrap item types from the free and open class
 * list requests.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 新首页数据
 */
public class GetHomePageData extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return HomePageData.class;
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        return "";
    }

    /**
     * 首页内容
     */
    public static class HomePageData extends BaseResponseData {

        public BookBean book;

        public FreeBean free;

        public OpenBean open;

        public BannerBean banner;

        public MenuBean menu;

        public SpecialBean special;

        public LiveBean live;

        public ShapeBean shape;

        /**
         * The search section reuses GetColumnDetailData.SearchBean instead of a bean defined here.
         */
        public GetColumnDetailData.SearchBean search;

        /**
         * squares, rectangles and categories share the CategoriesBean type, so one item structure
         * serves all three lists.
         */
        public ArrayList<CategoriesBean> squares;

        public ArrayList<CategoriesBean> rectangles;

        public ArrayList<CategoriesBean> categories;

        /**
         * Plain strings with no structure of their own; GetEnglishOnLineData carries a list of the
         * same form.
         */
        public ArrayList<String> sort;

        /**
         * Each scroll entry pairs display text and a targetText with a TargetBean.
         */
        public ArrayList<ScrollsBean> scrolls;

        public InterviewBean interview;

        public PairBean pair;

        public ReadingBean reading;

        /**
         * 滚动公告
         */
        public static class ScrollsBean extends BaseResponseData {
            public String text;

            public String targetText;

            public TargetBean target;
        }

        /**
         * 共读清单
         */
        public static class ReadingBean extends BaseResponseData {
            public String title;

            public String annualPlan;

            public ArrayList<ItemsBean> items;

            public static class ItemsBean extends BaseResponseData {

                public String cover;

                public TargetBean target;
            }
        }

        /**
         * 名师访谈
         */
        public static class InterviewBean extends BaseResponseData {
            public String title;

            public ArrayList<ItemsBean> items;

            public TargetBean target;

            public static class ItemsBean extends BaseResponseData {

                public String cover;

                public String title;

                public String desc;

                public TargetBean target;
            }
        }

        /**
         * 左右两个入口
         */
        public static class PairBean extends BaseResponseData {
            /**
             * Holds a left and a right icon, each with its own TargetBean.
             */
            public String leftIcon;

            public TargetBean leftTarget;

            public String rightIcon;

            public TargetBean rightTarget;

        }

        /**
         * Shared target triple used by ScrollsBean, the ReadingBean and InterviewBean items,
         * InterviewBean itself and both sides of PairBean. Other beans repeat the same three
         * fields inline instead.
         */
        public static class TargetBean extends BaseResponseData {

            public String targetName;

            public String targetType;

            public long targetId;
        }

        /**
         * 我的书单
         */
        public static class BookBean extends BaseResponseData {
            public String title;

            public String subtitle;

            public String tips;

            /**
             * alert, vip and theme are separate objects. Alert is defined at the end of
             * HomePageData, while BookVip and BookTheme come from the bean package.
             */
            public Alert alert;

            public BookVip vip;

            public BookTheme theme;

            public static class BookBeanItem extends BaseResponseData {
                public boolean isNew;
                public long id;

                public String referAvatar;

                public String referTitle;

                public String backgroundUrl;

                public String coverUrl;

                public String referDesc;

                public String title;

                public long markCourseId;

                public ArrayList<CourseBean> courses;

                public static class CourseBean extends BaseResponseData {
                    public String title;

                    public long id;

                    public String subtitle;

                    public int indexList;

                    public int freeIndexList;

                    public boolean isFree;

                    /**
                     * Each course carries its own MusicInfo audio, the same type
                     * GetCourseContentData returns for a single course.
                     */
                    public MusicInfo audio;
                }
            }
        }

        public static class FreeBean extends BaseResponseData {
            public String title;

            /**
             * isShowMore is a primitive boolean, so it reads false when never set.
             */
            public boolean isShowMore;

            /**
             * Items reuse the free class list bean, so home page free items carry the same
             * picture, title, introduction, album id and free special items.
             */
            public ArrayList<GetFreeClassListData.FreeClassListData.FreeClassDataBean> items;
        }

        public static class OpenBean extends BaseResponseData {
            public String title;

            public boolean isShowMore;

            /**
             * Items reuse GetOpenClassListData.OpenClassListData.OpenClassDataBean.
             */
            public ArrayList<GetOpenClassListData.OpenClassListData.OpenClassDataBean> items;
        }

        public static class CategoriesBean extends BaseResponseData {
            public long id;

            public String title;

            public boolean isShowMore;

            public ArrayList<CategoriesBeanItem> items;

            public static class CategoriesBeanItem extends BaseResponseData {

                public String cover;

                public String title;

                public String subtitle;

                public String tag;

                public String targetType;

                public long targetId;

                public String targetName;

                /**
                 * originalPrice is a primitive int and reads 0 when unset. price is an Integer and
                 * stays null when unset, so code must check price for null before unboxing it or a
                 * NullPointerException is thrown.
                 */
                public int originalPrice;

                public Integer price;

                /**
                 * boughtCount is held as a String, not a number; LiveBeanItem keeps it in the same
                 * form.
                 */
                public String boughtCount;

                public String specialPriceDesc;

                public String desc;

                public String totalSize;

                public long id;
            }
        }

        public static class SpecialBean extends BaseResponseData {
            public String title;

            public ArrayList<SpecialBeanItem> items;

            public static class SpecialBeanItem extends BaseResponseData {

                public String cover;

                /**
                 * type sits alongside the target triple; SpecialBeanItem, ShapeBeanItem and
                 * MenuBeanItem each have one.
                 */
                public String type;

                public String targetType;

                public long targetId;

                public String targetName;

                public String title;

                public String desc;

                public long id;
            }
        }

        public static class ShapeBean extends BaseResponseData {
            public String title;

            public ArrayList<ShapeBeanItem> items;

            public static class ShapeBeanItem extends BaseResponseData {

                public String targetType;

                public long targetId;

                public String targetName;

                public String cover;

                public String type;

                public String title;

                public long id;
            }
        }


        public static class MenuBean extends BaseResponseData {
            public ArrayList<MenuBeanItem> items;

            public static class MenuBeanItem extends BaseResponseData {

                public String name;

                public String type;

                public String icon;

                /**
                 * Menu items wrap their target in MenuTargetBeanItem, which adds a title to the
                 * usual triple, instead of using TargetBean.
                 */
                public MenuTargetBeanItem target;

                public static class MenuTargetBeanItem extends BaseResponseData {

                    public String targetType;

                    public String title;

                    public long targetId;

                    public String targetName;
                }
            }
        }

        public static class LiveBean extends BaseResponseData {
            public String title;

            public ArrayList<LiveBeanItem> items;

            public static class LiveBeanItem extends BaseResponseData {

                public String cover;

                public long targetId;

                public String targetName;

                public String targetType;

                public String title;

                public long startTime;

                public long endTime;

                public long id;

                public String boughtCount;
            }
        }

        public static class BannerBean extends BaseResponseData {

            /**
             * BannerBean has no title, only the item list.
             */
            public ArrayList<BannerBeanItem> items;

            public static class BannerBeanItem extends BaseResponseData {

                public String cover;

                public long targetId;

                public String targetName;

                public String targetType;

                public String title;

                public long id;
            }
        }


        /**
         * Pairs a picture with an int day count and is referenced by BookBean's alert field.
         */
        public static class Alert extends BaseResponseData {
            public String pic;
            public int days;
        }
    }
}
