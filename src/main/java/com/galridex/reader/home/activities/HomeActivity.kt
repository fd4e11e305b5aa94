package com.galridex.reader.home.activities

import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import com.spbmacademy.courses.R
import tabs.StoreTab

/**
 * The home screen: one tab per StoreTab, opened on the tab named by the GO_TO_TAB extra.
 */
class HomeActivity : BaseActivity() {

    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        applySecureFlagIfNeeded()
        tabLayout = findViewById(R.id.home_tabs)
        val titles = resources.getStringArray(R.array.home_tab_titles)
        StoreTab.values().forEachIndexed { index, tab ->
            tabLayout.addTab(tabLayout.newTab().setText(titles[index]).setTag(tab.name), false)
        }
        selectTab(intent.getStringExtra("GO_TO_TAB"))
    }

    private fun selectTab(name: String?) {
        val tab = StoreTab.values().firstOrNull { it.name == name } ?: StoreTab.STORE
        tabLayout.getTabAt(tab.ordinal)?.select()
    }
}
