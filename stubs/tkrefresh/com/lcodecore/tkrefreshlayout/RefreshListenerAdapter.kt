// Stand-in for the TwinklingRefreshLayout library (not served by any registry): the listener a
// TwinklingRefreshLayout calls while pulled, to refresh and to load more.
package com.lcodecore.tkrefreshlayout

abstract class RefreshListenerAdapter {
    // fraction is the pull distance over the header height; above 1 a release refreshes.
    open fun onPullingDown(refreshLayout: TwinklingRefreshLayout?, fraction: Float) {}
    open fun onRefresh(refreshLayout: TwinklingRefreshLayout) {}
    open fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {}
}
