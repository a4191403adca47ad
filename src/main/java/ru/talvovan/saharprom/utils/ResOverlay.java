/*
 * Builds a Drawable from a semicolon-separated resource spec and caches it behind a soft
 * reference, rebuilding it after the garbage collector clears it. Parts starting with '@' switch
 * the resource folder, which defaults to mipmap. A part starting with '$' hands the spec to a
 * registered restore method. Plain names are loaded by name, and several of them are stacked into
 * a LayerDrawable. Equality and hashing use only the spec string, so two instances with the same
 * spec are interchangeable as map keys.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.ustr.StringEx;

public class ResOverlay {
	private String name;
	private SoftReference<Drawable> layerImgRef = null;
	
	/**
	 * The spec must not be null, since equals, hashCode and parsing all dereference it.
	 */
	public ResOverlay(String source) {
		name = source;
	}
	
	@Override
	public boolean equals(Object o) {
	     if (this == o) return true;
	     if (o == null || getClass() != o.getClass()) return false;
	     ResOverlay another = (ResOverlay) o;
	     return ( name.equals(another.name) );	     
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	private Drawable reLoadFromResource() {
		String[] parts = name.split(";");
		
		String folder = "mipmap";
		Drawable layer = null;
		
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			
			switch (StringEx.getFirstChar(part)) {
			case '@':
				folder = part.substring(1);
				continue;
				
			case '$':
				ResImages.IRestore restoreMethod = ResImages.restoreMethods.get(part);
				if (restoreMethod != null) {
					layer = restoreMethod.restore(name, folder, parts, i + 1);
				} else {
					layer = ResImages.getDefBrokenImageDrawable("reLoadFromResource no method folder=" + folder + " name=" + name);
				}
				return layer;				
			}
			
			// Only a single plain name remains here, so it is loaded directly without a layer
			// wrapper.
			if ((parts.length - i) == 1) 
			{
				// Если достигли конца списка и последняя часть - простое имя без управляющих кодов то грузим его как имя
				return ResImages.restoreResByName(part, folder);
			}
			
			// Иначе собираем слои до первого метода восстановления включительно
			List<Drawable> images = new ArrayList<Drawable>();
			boolean done = false;
			
			// Collects layers from i to the end, or up to and including the first '$' part, whose
			// restored image becomes the top layer; '@' parts inside change the folder only for
			// the layers after them.
			for (int j = i; !done && (j < parts.length); j++) {
				Drawable img = null;
				String p = parts[j];
				
				boolean inc = true;
				
				switch (StringEx.getFirstChar(p)) {
				case '@':
					folder = p.substring(1);
					inc = false;
					break;
					
				case '$':
					ResImages.IRestore restoreMethod = ResImages.restoreMethods.get(p);
					if (restoreMethod != null) {
						img = restoreMethod.restore(name, folder, parts, j + 1);
					} else {
						img = ResImages.getDefBrokenImageDrawable("reLoadFromResource no method folder=" + folder + " name=" + name);
					}
					done = true;
					break;
				}
				
				if (inc) {
					if (img == null) img = ResImages.restoreResByName(p, folder);
					images.add(img);
				}				
			}
			if (images.size() > 0) {
				layer = new LayerDrawable(images.toArray(new Drawable[images.size()]));
				return layer;
			}
		}
		
		// Reached when the spec contains only folder switches, leaving nothing to load.
		return ResImages.getDefBrokenImageDrawable("reLoadFromResource folder=" + folder + " name=" + name);
	}
	
	public Drawable getDrawable() {
		// Reloads when nothing was built yet or the soft reference was cleared.
		if (layerImgRef == null || layerImgRef.get() == null) layerImgRef = new SoftReference<Drawable>(reLoadFromResource());
		return layerImgRef.get();
	}
}
