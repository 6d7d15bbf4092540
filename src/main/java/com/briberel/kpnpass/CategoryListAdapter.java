package com.briberel.kpnpass;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Gestiona el desplegable para las listas predefinidas que guardamos en nuestro sistema.
 */
class CategoryListAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<String> groups;
	/**
	 * Children are keyed by group position, so key i must belong to groups.get(i).
	 */
	private SparseArray<List<String>> childrenByGroup;

	/**
	 * Constructor para inicializar los miembros de la clase.
	 *
	 * @param pContext
	 * @param pGroupList
	 * @param pChildrenByGroup
	 */
	CategoryListAdapter(Context pContext, List<String> pGroupList, SparseArray<List<String>> pChildrenByGroup)
	{
		super();
		this.context = pContext;
		this.groups = pGroupList;
		this.childrenByGroup = pChildrenByGroup;
	}

	@Override
	public Object getChild(int pGroupPosition, int pChildPosition)
	{
		// Throws if the group has no entry in childrenByGroup. getChildrenCount reports 0 for such
		// groups.
		return (this.childrenByGroup.get(pGroupPosition).get(pChildPosition));
	}

	@Override
	public long getChildId(int pGroupPosition, int pChildPosition)
	{
		// Ids are plain positions, which matches hasStableIds returning false.
		return pChildPosition;
	}

	/**
	 * Método que obtiene el renderizado de los hijos del desplegable
	 * @param pGroupPosition Padre
	 * @param pChildPosition Hijo
	 * @param pIsLastChild
	 * @param pConvertView
	 * @param pParent
	 * @return
	 */
	@Override
	public View getChildView(int pGroupPosition, int pChildPosition, boolean pIsLastChild, View pConvertView, ViewGroup pParent)
	{
		final String child = (String) this.getChild(pGroupPosition, pChildPosition);

		// A recycled row is reused, and a layout is inflated only when none is supplied.
		if(pConvertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pConvertView = inflater.inflate(R.layout.category_list_child, null);
		}
		// Obtenemos campo con el layout y ponemos el texto a mostrar.
		final TextView item = pConvertView.findViewById(R.id.categoryItemChild);
		item.setText(child);

		return pConvertView;
	}

	@Override
	public int getChildrenCount(int pGroupPosition)
	{
		int lrtnChildrenSize = 0;

		try
		{
			// A group missing from childrenByGroup counts as 0 children instead of throwing.
			lrtnChildrenSize = this.childrenByGroup.get(pGroupPosition).size();
		}
		catch(final Exception ex)
		{}

		return lrtnChildrenSize;
	}

	@Override
	public Object getGroup(int pGroupPosition)
	{
		return this.groups.get(pGroupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return this.groups.size();
	}

	@Override
	public long getGroupId(int pGroupPosition)
	{
		return pGroupPosition;
	}

	/**
	 * Obtiene el layout de los padres del desplegable dejando el texto en negrita.
	 * @param pGroupPosition Padre
	 * @param pIsExpanded
	 * @param pConvertView
	 * @param pParent
	 * @return
	 */
	@Override
	public View getGroupView(int pGroupPosition, boolean pIsExpanded, View pConvertView, ViewGroup pParent)
	{
		final String group = (String) this.getGroup(pGroupPosition);

		if(pConvertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pConvertView = inflater.inflate(R.layout.category_list, null);
		}

		final TextView item = pConvertView.findViewById(R.id.categoryItemHeader);
		// Poner el texto en negrita.
		item.setTypeface(null, Typeface.BOLD);
		item.setText(group);

		return pConvertView;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are positions that change when the lists change, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int pArg0, int pArg1)
	{
		// Every child row can be selected.
		return true;
	}
}
