/*
 * Supplies swipe-tab pages, one per module, creating each page's fragment from the module type
 * through ModulesList. setModules must run before the pager asks for the count, since getCount
 * returns -1 until then. Fragments are tracked per position in a weakly keyed map. getItem and
 * instantiateItem fill it and destroyItem clears it. getFragment reads it to return a live page,
 * and getItem uses it to redraw a still-added page instead of creating one.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class SwipeTabPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<ModuleHelper.Modules> modules;
	private int count = -1;
	ModulesList modulesList = new ModulesList();
	FragmentManager fm;
	WeakHashMap<Integer, ModuleFragment> fragments = new WeakHashMap<>();
	Context context;
	
	public SwipeTabPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.fm = fm;
		this.context = context;
	}

	public void setModules(ArrayList<ModuleHelper.Modules> modules) {
		this.modules = modules;
		this.count = modules.size();
	}
	
	@Override
	public int getCount() {
		return this.count;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Overwrites whatever getItem stored with the fragment actually returned, which may be one
		// restored from saved state rather than newly created.
		fragments.put(position, new ModuleFragment(modules.get(position), fragment));
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The entry is dropped before the superclass saves and removes the fragment.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		
		if(modules == null)
			return f;
		
		ModuleHelper.Modules module = modules.get(position);
		String modType = modules.get(position).getMod_type();
		
		// The module classes are fetched on every call but used only when an existing fragment is
		// redrawn.
		APSModuleClasses modClasses = ModuleHandler.getModule(context, module.getId(), module.getApp_id());
		
		// A tracked fragment that is still added gets redrawn with the current module classes and
		// is reused. A tracked fragment that is not added skips both branches and null is
		// returned.
		if(fragments.containsKey(position) && fragments.get(position) != null){
			MainFragment mf = (MainFragment) fragments.get(position).getFragment();
			
			if(mf != null && mf.isAdded()){
				f = mf;
				mf.onRedrawView(modClasses);
				return f;
			}
		} else {
			try {
				// The fragment class is looked up by the module's type and built through its
				// no-argument constructor. Reflection failures are printed and leave f null.
				f = (MainFragment) modulesList.getModuleForKey(modType).getClazz().newInstance();
				((MainFragment) f).setModID(module.getId());
				fragments.put(position, new ModuleFragment(module, f));
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return f;
	}
	
	public MainFragment getFragment(int position) {
		return fragments.containsKey(position) ? (MainFragment) fragments.get(position).getFragment() : null;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Tab titles are the module names, indexed the same way as the pages.
		return modules.get(position).getName();
	}
	
	private class ModuleFragment {
		private ModuleHelper.Modules module;
		private Fragment fragment;
		
		public ModuleFragment(ModuleHelper.Modules m, Fragment f) {
			this.module = m;
			this.fragment = f;
		}
		
		public Fragment getFragment() {
			return this.fragment;
		}
	}

}
