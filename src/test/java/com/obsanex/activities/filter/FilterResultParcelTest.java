/*
 * Round-trips the five item lists the filter screen returns, legal entities, business groups,
 * categories, divisions and units, through an Intent written to a Parcel and read back, as happens
 * between screens. Each list is put in a Bundle under its label string, the Intent is marshalled
 * and rebuilt, and every item is compared field by field through reflection. The test then checks
 * which constructor argument each read-back item reports as its id and selection.
 */
package com.obsanex.activities.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.aparajitha.obsanex.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.lists.AssigneeUnit;
import entities.EntityInfo;
import filters.BusinessGroup;
import filters.Category;
import filters.Division;
import support.AppHarness;

/** The item lists FilterActivity hands back to the charts, through a Parcel as between screens. */
public class FilterResultParcelTest extends AppHarness {

    /**
     * Builds "SimpleName f1=v1 f2=v2…" from the non-static fields the item's own class declares,
     * in reflection order. Two items with equal strings hold equal values in those fields; fields
     * inherited from a superclass are not included.
     */
    private static String fields(Object item) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder(item.getClass().getSimpleName());
        for (Field f : item.getClass().getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                sb.append(' ').append(f.getName()).append('=').append(f.get(item));
            }
        }
        return sb.toString();
    }

    @Test
    public void filterItemsRoundTripThroughTheResultIntent() throws Exception {
        // The label strings act as bundle keys, in the same order as the lists below.
        int[] keys = {R.string.label_LegalEntities, R.string.label_BusinessGroups, R.string.label_Categories,
                R.string.label_Divisions, R.string.label_Units};
        // Each list holds two items built through different constructors, so both creation paths
        // are parcelled.
        List<List<? extends Parcelable>> lists = Arrays.asList(
                Arrays.asList(new EntityInfo(5, 1, "India", 2, "Demo Pvt Ltd", "Group A", 4, true),
                        new EntityInfo(1, "India", 1, "Demo Ltd", 1, "Group A", 4, 3)),
                Arrays.asList(new BusinessGroup(6, 4, "Group A", true), new BusinessGroup(2, 8, "Group B", 1, 1)),
                Arrays.asList(new Category(0, "Finance", 11, 0, 1, 0), new Category(1, "Legal", 12, 4, 2, 3, 1)),
                Arrays.asList(new Division(0, "North", 0, 1, 21), new Division(1, "South", 4, 2, 22, 1)),
                Arrays.asList(new AssigneeUnit(0, 31, "Chennai Plant", "", "", true),
                        new AssigneeUnit(1, 32, "Pune Office", "411001", "MG Road")));
        Bundle bundle = new Bundle();
        for (int i = 0; i < keys.length; i++) {
            bundle.putParcelableArrayList(app.getString(keys[i]), new ArrayList<>(lists.get(i)));
        }
        Intent result = new Intent();
        result.putExtras(bundle);

        // Writing and re-reading the whole Intent marshals every extra, instead of handing back
        // the same objects from memory.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds to the start; without it the read would begin at the end of the written data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Gives the rebuilt extras the test's class loader so the app's Parcelable classes can be
        // found when the lists are read.
        back.setExtrasClassLoader(getClass().getClassLoader());

        for (int i = 0; i < keys.length; i++) {
            ArrayList<Parcelable> got = back.getParcelableArrayListExtra(app.getString(keys[i]));
            assertEquals(lists.get(i).size(), got.size());
            for (int j = 0; j < got.size(); j++) {
                // Each read-back item must match the original in every declared field, not just in
                // its size and type.
                assertEquals(fields(lists.get(i).get(j)), fields(got.get(j)));
            }
        }
        EntityInfo entity = back.<EntityInfo>getParcelableArrayListExtra(app.getString(R.string.label_LegalEntities)).get(0);
        // The first EntityInfo was built as (5, 1, "India", 2, …, true), and it reads back with id
        // 2, its fourth argument, and as selected.
        assertEquals(2, entity.getId());
        assertTrue(entity.isSelected());
        BusinessGroup group = back.<BusinessGroup>getParcelableArrayListExtra(app.getString(R.string.label_BusinessGroups)).get(0);
        // BusinessGroup(6, 4, "Group A", true) reads back with id 4, its second argument.
        assertEquals(4, group.getId());
        assertTrue(group.isSelected());
    }
}
