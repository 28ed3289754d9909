/*
 * Shows the programs before and after a given program as tappable lines. loadRelatedPrograms
 * clears and hides the view, then asks Parser for the neighbours by the program's third_part_id.
 * Both the success and the error callback hand their array to paintPrograms. paintPrograms
 * inflates one line per program with its hours and title, and each line opens that program's
 * detail screen.
 */
package com.velnemex.tele.views.linkedPrograms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.velnemex.tele.R;
import com.velnemex.tele.activities.details.program.ProgramDetailActivity;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.views.ProgramTimeView;

/**
 * The programs before and after a program on its channel; a tap opens that program's detail.
 * Hidden while there is none.
 */
public class LinkedProgramsView extends LinearLayout {

    /**
     * Read when a line is tapped, so a setFromGrid call made after painting still applies.
     */
    private boolean mFromGrid;
    private LinearLayout mLines;

    public LinkedProgramsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_linked_programs, this, true);
        mLines = findViewById(R.id.linked_programs_lines);
        // Stays hidden until a non-empty array is painted.
        setVisibility(GONE);
    }

    public void setFromGrid(boolean fromGrid) {
        mFromGrid = fromGrid;
    }

    public void loadRelatedPrograms(Program program) {
        // Old lines are removed before the request, so the previous program's neighbours are not
        // shown while it runs.
        mLines.removeAllViews();
        setVisibility(GONE);
        Parser.getProgramsBeforeAfter(program.third_part_id, new GsonRequest.Listener<Program[]>() {
            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                paintPrograms(response);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                // The error callback also carries an array. It is painted the same way, and
                // paintPrograms hides the view when that array is null or empty.
                paintPrograms(response);
            }
        });
    }

    private void paintPrograms(Program[] programs) {
        // Clearing again keeps lines from piling up when more than one response is painted.
        mLines.removeAllViews();
        if (Utils.isListEmpty(programs)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Program program : programs) {
            // Not attached here, so the line gets layout params from mLines and is added once, by
            // addView below.
            View line = inflater.inflate(R.layout.linked_program_line, mLines, false);
            ((ProgramTimeView) line.findViewById(R.id.linked_program_time)).setTime(program.start_at, program.ending_at, false);
            ((TextView) line.findViewById(R.id.linked_program_title)).setText(program.title);
            line.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each line captures its own final program, so a tap opens the program on that
                    // line.
                    getContext().startActivity(ProgramDetailActivity.newIntent(getContext(), program, mFromGrid));
                }
            });
            mLines.addView(line);
        }
    }
}
