/*
 * Lists a product catalog of categories and items, fetched as JSON by RequestJsonAsyncTask and
 * turned into list rows by the inner JSONAdapter. fetchData picks the catalog from preferences and
 * decides between requesting the whole category list and requesting items for a category or a
 * search. The category list is kept in a static field shared by all instances, so deeper screens
 * filter it by parentId instead of fetching it again. Tapping a row or submitting a search starts
 * a new BasePortraitActivity, passing "activity" plus an "id" or "search" extra that tells the new
 * screen what to show.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends ListFragmentBase implements BranchManager.BranchListener
{

	/**
	 * This is the catalog the static category cache belongs to; when the id read in fetchData
	 * differs, the cache is dropped.
	 */
	private static int catalogId = 0;

	/**
	 * Holds all categories of the current catalog, set by update when a response has type
	 * "category"; null means they still need fetching.
	 */
	private static JSONArray categoryJsonArray;

	private String catalogTitle;

	/**
	 * The parent category whose children this screen shows; 0, the default when there is no "id"
	 * extra, means top level.
	 */
	private int categoryId;

	private String search;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		categoryId = getActivity().getIntent().getIntExtra( "id", 0 );
		// A system ACTION_SEARCH intent below replaces this with its QUERY extra.
		search = getActivity().getIntent().getStringExtra( "search" );
		setHasOptionsMenu( true );
		setListAdapter( new JSONAdapter( getActivity(), R.layout.listitem ) );

		Intent i = getActivity().getIntent();
		if ( Intent.ACTION_SEARCH.equals( i.getAction() ) )
		{
			search = i.getStringExtra( SearchManager.QUERY );
		}

		return super.onCreateView( inflater, container, savedInstanceState );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
	}

	@Override
	public void fetchData()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		int newCatalogId;
		// A missing companyId or branchId yields catalog 0.
		if ( settings.getBoolean( "catalogFromCompany", false ) )
			newCatalogId = settings.getInt( "companyId", 0 );
		else
			newCatalogId = settings.getInt( "branchId", 0 );

		if ( newCatalogId != catalogId )
		{
			catalogId = newCatalogId;
			categoryJsonArray = null;
		}

		// The title becomes the header above item rows, defaulting to "Producten".
		catalogTitle = settings.getString( "catalogTitle", "Producten" );

		// The first top-level visit has no cache, so it fetches all categories, and update then
		// lists only categories. Later screens, such as category 5, reuse the cache for
		// subcategories and request the items with nativeId=5.
		if ( ( search == null ) && ( categoryJsonArray == null ) )
		{
			RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(
					jsonAdapter, getActivity() );
			asyncTask.setRequest( "servlet/catalog/category?action=all&id=" + catalogId );
			asyncTask.execute();
		} else
		{
			RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(
					jsonAdapter, getActivity() );
			if ( search != null )
				asyncTask.setRequest( "servlet/catalog/item?action=list&id=" + catalogId + "&search=" + Uri.encode( search ) );
			else
				asyncTask.setRequest( "servlet/catalog/item?action=list&id=" + catalogId + "&nativeId=" + categoryId );
			asyncTask.execute();
		}
	}

	@Override
	public void onItemClick( int id, ViewData viewData )
	{
		// Rows flagged as categories open another catalog screen one level down; all other rows
		// open the item screen "catalogitem".
		if ( viewData.getMetaDataBoolean( "category", false ) )
		{
			Intent intent = new Intent( getActivity(), BasePortraitActivity.class );
			intent.putExtra( "activity", "catalog" );
			intent.putExtra( "id", viewData.getId() );
			startActivity( intent );
		} else
		{
			Intent intent = new Intent( getActivity(), BasePortraitActivity.class );
			intent.putExtra( "activity", "catalogitem" );
			intent.putExtra( "id", viewData.getId() );
			startActivity( intent );
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		BitmapDrawable d = (BitmapDrawable) getResources().getDrawable( R.drawable.ic_action_search );

		int frontColor = Color.parseColor( settings.getString( "headerTextColor", "#000000" ) );
		d.setColorFilter( frontColor, PorterDuff.Mode.SRC_ATOP );

		// Search is offered only on the top-level screen, not on category or search-result
		// screens.
		if ( ( search == null ) && ( categoryId == 0 ) )
		{
			MenuItem searchMenuItem = menu.add( Menu.NONE, 2, 0, "Zoeken" ).setIcon( d );
			searchMenuItem.setActionView( new SearchView( getActivity() ) );

			searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
					MenuItem.SHOW_AS_ACTION_IF_ROOM );

			SearchManager searchManager =
					(SearchManager) getActivity().getSystemService( Context.SEARCH_SERVICE );
			SearchView searchView =
					(SearchView) searchMenuItem.getActionView();

			// The search field, magnifier and close button are looked up by the widget library's
			// internal ids and tinted with the header text color.
			AutoCompleteTextView autoCompleteTextView =
					(AutoCompleteTextView) searchView.findViewById( R.id.abs__search_src_text );
			autoCompleteTextView.setTextColor( frontColor );

			ImageView magImage =
					(ImageView) searchView.findViewById( R.id.abs__search_mag_icon );
			magImage.setColorFilter( frontColor, PorterDuff.Mode.SRC_ATOP );

			ImageView img =
					(ImageView) searchView.findViewById( R.id.abs__search_close_btn );
			img.setColorFilter( frontColor, PorterDuff.Mode.SRC_ATOP );

			if ( searchView != null )
			{
				// Not iconified, so the field shows expanded rather than as an icon.
				searchView.setIconifiedByDefault( false );
				searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
				{

					@Override
					public boolean onQueryTextChange( String newText )
					{
						// Text changes are consumed without effect; only submission acts.
						return true;
					}

					@Override
					public boolean onQueryTextSubmit( String search )
					{
						// Each submission opens a new catalog screen, whose fetchData then
						// requests the matching items.
						Intent intent = new Intent( getActivity(), BasePortraitActivity.class );
						intent.putExtra( "activity", "catalog" );
						intent.putExtra( "search", search );
						startActivity( intent );
						return true;
					}
				} );
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		if ( item.getItemId() == android.R.id.home )
		{
		} else if ( item.getItemId() == 2 )
		{
		}
		return handled;
	}

	/**
	 * Receives each JSON response through update and rebuilds the row list from it.
	 */
	public class JSONAdapter extends DataViewAdapter
	{

		public JSONAdapter( Activity activity, int listViewItemId )
		{
			super( activity, listViewItemId );
		}

		@Override
		public void update( Object arg )
		{
			JSONObject jsonObject = (JSONObject) arg;
			// Rows are cleared first, so a null response leaves the list empty but still ends the
			// refresh.
			items.clear();
			if ( jsonObject != null )
			{
				try
				{
					if ( jsonObject.has( "items" ) )
					{
						// Only a response typed "category" replaces the shared cache.
						if ( ( jsonObject.has( "type" ) ) &&
								( "category".equals( jsonObject.getString( "type" ) ) ) )
							categoryJsonArray = jsonObject.getJSONArray( "items" );

						// Search screens skip categories and list only the matching items.
						if ( search == null )
						{
							for ( int i = 0; i < categoryJsonArray.length(); i++ )
							{
								JSONObject category = categoryJsonArray.getJSONObject( i );
								// Only direct children of categoryId are listed, with the header
								// added before the first match; if none match, there is no header.
								if ( category.getInt( "parentId" ) == categoryId )
								{
									ViewData viewData = ViewDataHelper.createForCategory( category );
									if ( items.size() == 0 )
									{
										ViewData header = ViewDataHelper.createHeader();
										header.getViewData().put(
											R.id.GroupHeader,
											CatalogFragment.this.getResources().getString(
												R.string.category ) );
										items.add( header );
									}
									items.add( viewData );
								}
							}
						}

						// Item rows come only from responses that are not typed "category", and
						// only while the fragment still has an activity with an intent.
						if ( ( !jsonObject.has( "type" ) || !"category".equals( jsonObject.getString( "type" ) ) ) &&
								( CatalogFragment.this.getActivity() != null ) &&
								( CatalogFragment.this.getActivity().getIntent() != null ) )
						{
							JSONArray itemArray = jsonObject.getJSONArray( "items" );
							for ( int i = 0; i < itemArray.length(); i++ )
							{
								JSONObject item = itemArray.getJSONObject( i );
								ViewData viewData = ViewDataHelper.createForCatalogItem( item );
								// The header is inserted before the first item, so an empty item
								// array gives no header.
								if ( i == 0 )
								{
									ViewData header = ViewDataHelper.createHeader();
									header.getViewData().put( R.id.GroupHeader, catalogTitle );
									items.add( header );
								}
								items.add( viewData );
							}
						}
					}
				} catch ( JSONException e )
				{
					// On a parse error, rows already added stay, and the list is still refreshed
					// below.
					L.e( "JSONAdapter.update", e );
				}
			}
			// Ends the pull-to-refresh indicator before the list redraws with the new rows.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}
	}

}
