/*
 * Sets up the garden/pool home screen. It draws the layout edge to edge behind a transparent
 * status bar and adds a collapsing app bar whose header text shrinks and changes colour as it
 * scrolls. It then picks one bottom-navigation menu based on the installation type and the user's
 * rights. Every menu selection goes through setFragment, which swaps the content fragment, sets
 * the header title, hides the floating action button and shows or hides a full-screen background
 * image. The app bar listener and the button handler both read the current `fragment` field, as
 * does the selection logic that uses `connectedPool` and `bottomNavigationView`, all inherited
 * from MainActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.OcedisDashboardFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;
import fr.welmevio.connectedpool.fragments.PreconizationOcedisFragment;
import fr.welmevio.connectedpool.fragments.dashboardfragment.DashboardFragment;
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorsFragment;

/**
 * Garden main activity class using a {@link BottomNavigationView} with various fragments.
 */
public class GardenMainActivity extends MainActivity {

  /**
   * Full-screen image behind the content, decoded at display size; only visible when the current
   * fragment supplies a background resource.
   */
  private ImageView background;
  private ConstraintLayout container;
  private AppBarLayout appBarLayout;
  private NestedScrollView scrollView;
  /**
   * Public so fragments can reach it; setFragment hides it and re-enables it on every fragment
   * switch.
   */
  public FloatingActionButton fab;

  // ---------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The parent's onCreate runs first, so the fields reset below override whatever it may have
    // set.
    super.onCreate(savedInstanceState);

    //init attributes
    device = null;
    deviceToReplace = null;
    connectedPool = null;
    connectedGarden = null;

    Window w = getWindow();

    // Clearing the translucent flag and enabling system bar background drawing is needed for the
    // transparent status bar colour on the next line to take effect.
    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));

    setContentView(R.layout.activity_garden_main);

    // init main layout
    container = (ConstraintLayout) findViewById(R.id.container);
    // light status bar unless night mode is on
    int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    int lightStatusBarFlag = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    // LAYOUT_FULLSCREEN and LAYOUT_STABLE let the content draw under the status and navigation
    // bars; the insets listener below pushes the toolbar and container back clear of them.
    w.getDecorView().setSystemUiVisibility(lightStatusBarFlag | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    // save garden main activity instance at main activity level
    mainActivityInstance = this;

    // Init toolbar
    final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

    // Runs whenever window insets are dispatched, so the margins follow changes in bar sizes
    // rather than being fixed once.
    w.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The cast assumes the toolbar's parent is a CollapsingToolbarLayout; any other parent
        // would throw ClassCastException here.
        CollapsingToolbarLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams() ;
        // Moves the toolbar down by the status bar height, since the layout now starts at the very
        // top of the screen.
        lp.topMargin = insets.getSystemWindowInsetTop();
        mToolbar.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams paramsApp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // Lifts the container above the navigation bar so the bottom navigation is not drawn under
        // it.
        paramsApp.bottomMargin = insets.getSystemWindowInsetBottom();
        container.setLayoutParams(paramsApp);

        // The insets are returned unconsumed so other views in the hierarchy still receive them.
        return insets;
      }
    });

    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      // Neither a home icon nor an up arrow is shown; navigation is done only through the bottom
      // bar.
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    // get reference for header
    mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

    appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The header size goes linearly from 30 when fully expanded to 20 when fully collapsed;
        // for example, an offset of -150 with a scroll range of 300 gives 30 - 0.5*10 = 25.
        mEnteteTextView.setTextSize(30 - (Math.abs(verticalOffset)/(float)appBarLayout.getTotalScrollRange())*10 );
        
        // The header only turns white when the current fragment has a background image behind it;
        // otherwise it always uses the toolbar_header colour.
        if(fragment != null && fragment.getBackground()!=null)
        {
          // A ratio of exactly 0 means the app bar is fully expanded; any scroll at all switches
          // to the toolbar_header colour.
          if((Math.abs(verticalOffset)/(float)appBarLayout.getTotalScrollRange()) == 0)
          {
            mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.white));
            if(fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment)fragment).notificationsButton != null)
            {
              Drawable dr = ((ConnectedGardenDashboardFragment)fragment).notificationsButton.getIcon();
              // For a layered icon, only the layer whose id is R.drawable.notifications_none is
              // tinted and the other layers keep their colours.
              if(dr instanceof LayerDrawable)
              {
                ((LayerDrawable)dr).findDrawableByLayerId(R.drawable.notifications_none).setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
              }
              else
              {
                // mutate icon so that all icons do not get the same color.
                dr.mutate();
                dr.setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
              }
            }
          }
          else
          {
            mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.toolbar_header));
            if(fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment)fragment).notificationsButton != null)
            {
              Drawable dr = ((ConnectedGardenDashboardFragment) fragment).notificationsButton.getIcon();
              if (dr instanceof LayerDrawable) {
                ((LayerDrawable) dr).findDrawableByLayerId(R.drawable.notifications_none).setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
              } else {
                // mutate icon so that all icons do not get the same color.
                dr.mutate();
                dr.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
              }
            }
          }
        }
        else
        {
          // Same recolouring as the collapsed case, used when there is no fragment or the fragment
          // has no background.
          mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.toolbar_header));
          if(fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment)fragment).notificationsButton != null)
          {
            Drawable dr = ((ConnectedGardenDashboardFragment)fragment).notificationsButton.getIcon();
            if(dr instanceof LayerDrawable)
            {
              ((LayerDrawable)dr).findDrawableByLayerId(R.drawable.notifications_none).setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
              // mutate icon so that all icons do not get the same color.
              dr.mutate();
              dr.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
            }
          }
        }
      }
    });

    // init Background
    background = (ImageView) findViewById(R.id.background);
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    // The display size is used as the target so the decoder can subsample the large background
    // resource rather than load it at full resolution.
    display.getSize(size);
    int width = size.x;
    int height = size.y;
    background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.dashboard_background, width, height));

    // init bottom navigation view
    bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);

    // init scroll view
    scrollView = (NestedScrollView) findViewById(R.id.scrollView);

    // inflate bottom navigation view with menu
    if(App.getInstance().isConnectedGardenBased()) {
      // Menu choice follows a fixed priority: connected garden, then maintenance rights, then
      // classic without ui v3, then ui v3; the selection listener below tests in the same order.
      bottomNavigationView.inflateMenu(R.menu.menu_connected_garden_bottom_navigation_view);
    } else if(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) {
      bottomNavigationView.inflateMenu(R.menu.menu_maintenance_bottom_navigation_view);
    } else if(!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {// classic installation (no ui v3)
      bottomNavigationView.inflateMenu(R.menu.menu_ocedis_bottom_navigation_view);

      // check whether to remove "Pool" item from bottom navigation view
      if(connectedPool != null && connectedPool.getGateway() != null && connectedPool.getPoolController() != null) {
        // The Pool item needs both a gateway and a pool controller on the connected pool.
        bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(true);
      } else {
        bottomNavigationView.getMenu().findItem(R.id.item_pool).setVisible(false);
      }

      // hide "Diagnosis" item from bottom navigation view
      bottomNavigationView.getMenu().findItem(R.id.item_diagnosis).setVisible(false);

    } else {// ui v3 installation
      bottomNavigationView.inflateMenu(R.menu.menu_garden_bottom_navigation_view);

      // check whether to remove "Indicators" item from bottom navigation view
      if(connectedPool != null && connectedPool.getGateway() != null &&
          (connectedPool.getPoolSensor() != null ||
          connectedPool.getPressureAnalyzer() != null ||
          connectedPool.getPoolController() != null ||
          connectedPool.getWaterLevelRegulator() != null ||
          connectedPool.getTwoWirePowerMonitoringController() != null ||
          connectedPool.getPowerMonitoringController() != null ||
          connectedPool.getCanLevelIndicator() != null ||
          connectedPool.getPolytropicHeatPumpController() != null)
      ) {
        // Indicators are shown when there is a gateway plus at least one of the eight listed
        // device kinds.
        bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
      } else {
        bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
      }

      // hide "lighting" item from bottom navigation view
      bottomNavigationView.getMenu().findItem(R.id.item_lighting).setVisible(false);

      // check whether to remove "filtering" item from bottom navigation view
      if(connectedPool != null && connectedPool.getPoolController() != null) {
        // Filtering opens the pool programming fragment, so it is only shown when a pool
        // controller exists.
        bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
      } else {
        bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
      }
    }

    // always show bottom navigation view labels.
    bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

    // Init onBottomNavigationViewItemSelection (set fragment) callback
    bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
      // Always returns true, so the tapped item is shown as selected even if no case matches or no
      // fragment is set.
      @Override
      public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // switch according the connected garden based installation or not.
        if (App.getInstance().isConnectedGardenBased()) {
          // Item ids are dispatched per menu family; an id with no case here does nothing.
          switch (item.getItemId()) {
            case R.id.item_home:
              // start "Home" fragment
              setFragment(ConnectedGardenDashboardFragment.getInstance());
              break;

            case R.id.item_watering:
              // starts "Watering" fragment
              setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
              break;

            case R.id.item_lighting:
              // starts "Lighting" fragment
              setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
              break;

            case R.id.item_pool:
              // starts "Pool" fragment
              setFragment(MergedPoolFragment.getInstance());
              break;

            case R.id.item_settings:
              // start "Settings" fragment
              setFragment(AccountFragment.getInstance());
              break;
          }
        } else {

          // The user is rebuilt from the stored JSON on each selection, so the rights check
          // reflects the JSON at tap time.
          User user = new User(App.getInstance().getUserJSON());
          // Switch according to the maintenance rights or not.
          if (!user.getHasMaintenanceRights()) {

            switch (item.getItemId()) {
              case R.id.item_myPool:
                // start the correct version of dashboard fragment depending whether the ui v3 feature is on or not.
                if(!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                  setFragment(OcedisDashboardFragment.getInstance());
                } else if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                  // Refers to the DashboardFragment from the dashboardfragment package; the branch
                  // below uses the other DashboardFragment by its full name.
                  setFragment(DashboardFragment.getInstance());
                } else {
                  setFragment(fr.welmevio.connectedpool.fragments.DashboardFragment.getInstance());
                }
                break;

              case R.id.item_indicators:
                // start "Indicators" fragment
                setFragment(IndicatorsFragment.getInstance());
                break;

              case R.id.item_diagnosis:
                // starts "preconisation" fragment
                setFragment(PreconizationOcedisFragment.Companion.initInstance());
                break;

              case R.id.item_lighting:
                // starts "Lighting" fragment if the connected pool instance contains lighting products to show.
                if (connectedPool.getLightingProducts().size() > 0) {
                  setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
                }
                break;

              case R.id.item_pool:
                // starts "Pool" fragment
                setFragment(MergedPoolFragment.getInstance());
                break;

              case R.id.item_filtering:
                // start "filtering" fragment
                setFragment(PoolProgrammingFragment.getInstance());
                break;

              case R.id.item_settings:
                // start "Settings" fragment
                setFragment(AccountFragment.getInstance());
                break;
            }
          } else {
            switch (item.getItemId()) {
              case R.id.item_maintenance:
                // starts "BluetoothNearbyDevices" fragment
                setFragment(BluetoothNearbyDevicesFragment.getInstance());
                break;

              case R.id.item_settings:
                // start "Settings" fragment
                setFragment(AccountFragment.getInstance());
                break;
            }
          }
        }
        return true;
      }
    });

    // find & init FloatingActionButton
    fab = (FloatingActionButton) findViewById(R.id.FAB);
    // mutate icon so that all icons do not get the same color.
    fab.getDrawable().mutate();
    // The icon is mutated first so the white filter changes only this button's copy and not the
    // drawable state shared with other uses of the same resource.
    fab.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onFloatingActionButtonClick();
      }
    });

    // --------------------------------------------------------------

    initFromUser();

    // keep the soft keyboard hidden
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

    // ---------------------------------------------------------------------------------------------------------------------

    // Handle on floating action button click.
    private void onFloatingActionButtonClick() {

      // Dispatches to the current fragment by its type; for a null fragment or any other type the
      // click is ignored.
      if (fragment != null) {
        // Watering adds a product, while lighting and pool both transmit; lighting receives a null
        // argument.
        if (fragment instanceof ConnectedGardenWateringDevicesFragment) {

          ((ConnectedGardenWateringDevicesFragment) fragment).onClickAddProduct();

        } else if (fragment instanceof ConnectedGardenLightingDevicesFragment) {

          ((ConnectedGardenLightingDevicesFragment) fragment).onClickTransmit(null);

        } else if (fragment instanceof MergedPoolFragment) {

          ((MergedPoolFragment) fragment).onClickTransmit();
        }
      }
    }

    /**
     * Returns false and changes nothing for a null fragment; otherwise replaces the content and
     * returns true.
     */
    @Override
    public boolean setFragment(BaseFragment fragment) {
      if (fragment != null) {

        // remove fab
        fab.setVisibility(View.GONE);
        // Re-enabled on each switch so a disabled state left by the previous fragment does not
        // carry over to the next one.
        fab.setEnabled(true);

        // The field is set before the transaction so the app bar listener and button handler see
        // the new fragment right away.
        this.fragment = fragment;
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction supportFragmentTransaction = supportFragmentManager.beginTransaction();
        // Replace removes whatever fragment was in fragment_container; the transaction is not
        // added to the back stack.
        supportFragmentTransaction.replace(R.id.fragment_container, this.fragment);
        // commit schedules the transaction on the main thread rather than running it right away,
        // so the fragment's views may not exist yet when the lines below run.
        supportFragmentTransaction.commit();
        // The header title comes from the fragment itself, so each fragment supplies its own
        // title.
        mEnteteTextView.setText(this.fragment.getTitle());

        // The background is decoded again at display size on each switch that has a background;
        // without one it is hidden, and the app bar listener then keeps the header in the
        // toolbar_header colour.
        if(this.fragment.getBackground()!=null)
        {
          Display display = getWindowManager().getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          int width = size.x;
          int height = size.y;
          background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), this.fragment.getBackground(), width, height));
          background.setVisibility(View.VISIBLE);
        }
        else
        {
          background.setVisibility(View.GONE);
        }

        return true;
      }
      else return false;
    }
}
