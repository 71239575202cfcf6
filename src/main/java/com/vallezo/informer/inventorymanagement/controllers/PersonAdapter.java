/*
 * Lists people in a RecyclerView and reports a tapped person's id to the hosting activity. Each
 * holder registers itself once as its row's click listener, and setPerson replaces the model the
 * click reads, so a recycled row reports the person it currently shows. The activity must
 * implement SelectPersonFragment.PersonSelector or the cast in onClick fails with a
 * ClassCastException. setData does not refresh the list, so the caller has to notify after
 * replacing it.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Person;
import com.vallezo.informer.inventorymanagement.ui.SelectPersonFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int resourceId = R.layout.row_person;
    private List<Person> personModels = new ArrayList<>();

    /**
     * Sets the data on the adapter
     *
     * @param personModels {@link Person} objects to set
     */
    public void setData(List<Person> personModels) {
        // Stores the list reference without notifying observers.
        this.personModels = personModels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PersonViewHolder view = (PersonViewHolder) holder;
        final Person model = personModels.get(position);
        view.setPerson(model);

    }

    @Override
    public int getItemCount() {
        return personModels.size();
    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView id;
        private Person model;

        PersonViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.row_person_name);
            id = itemView.findViewById(R.id.row_person_id);
            // Attached once here instead of in onBindViewHolder, since the listener reads the
            // holder's current model field at click time.
            itemView.setOnClickListener(this);
        }

        void setPerson(Person model) {
            this.model = model;
            name.setText(this.model.displayName);
            id.setText(this.model.personId);
        }

        /**
         * Uses the activity found from the clicked view and passes only the personId.
         */
        @Override
        public void onClick(View view) {
            ((SelectPersonFragment.PersonSelector) ActivityExtractor.getActivity(view)).updatePerson(model.personId);
        }
    }
}
