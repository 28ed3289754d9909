package com.velnemex.tele.activities.details.news;

/**
 * News detail on tablets: the same pager of news.
 */
public class TabletNewsDetailActivity extends NewsDetailActivity {
}
