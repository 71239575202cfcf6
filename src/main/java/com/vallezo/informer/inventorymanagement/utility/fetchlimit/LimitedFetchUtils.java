package com.vallezo.informer.inventorymanagement.utility.fetchlimit;

import com.vallezo.informer.tools.task.TaskResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Helpers for running an ORMLite query with a row limit and reporting whether the returned list is
 * partial.
 */
public class LimitedFetchUtils {

    /**
     * Runs the query of interest with the given limit and constructs and returns a
     * {@link LimitedFetchTaskResults} that can describe the state of {@link LimitedFetchTaskResults#getOutput() output}.
     * <br/>
     * <b>
     * IMPORTANT: The specified builder instance will be modified: its limit is reset to {@code null} after the
     * limited query has been run.
     * </b>
     *
     * @param builder An instance of an ORMLite QueryBuilder that is used to query a collection of values.
     * @param limit   The upper bound for the number of entities to retrieve from the db.
     * @throws SQLException If this query fails.
     */
    public static <T, ID> LimitedFetchTaskResults<List<T>> queryAndCollectResults(QueryBuilder<T, ID> builder, long limit)
            throws SQLException {
        LimitedTaskResultsBuilder<List<T>> resultsBuilder = new LimitedTaskResultsBuilder<>();
        // Set the limit on the builder and query the database.
        builder.limit(limit);
        // Returns at most limit rows when the database applies the limit.
        List<T> workOrders = builder.query();
        resultsBuilder.setOutput(workOrders);
        long size = workOrders.size();
        // Example: limit 100, 100 rows returned, countOf() 250 gives fetched 100, total 250 and
        // length-limited. If this branch is skipped, both counts stay -1, the result is not
        // length-limited, and the builder keeps its limit.
        if (size <= limit) {
            // Reset the builder limit to {@code null}, unsetting it for the count query.
            builder.limit(null);
            // Record the fetched and total counts.
            resultsBuilder.specifyPartialResults(size, builder.countOf());
        }
        return resultsBuilder.setOutput(workOrders).build();
    }

    /**
     * Determines whether or not a "TaskResults" instance is a {@link LimitedFetchTaskResults} AND is length limited.
     *
     * @param results A TaskResults instance to analyse
     * @return {@code true} if the specified {@link TaskResults} is an instanceof a {@link LimitedFetchTaskResults}
     * and {@link LimitedFetchTaskResults#isLengthLimited()}  is true, otherwise {@code false}.
     */
    public static boolean isLengthLimited(TaskResults results) {
        // A null or plain TaskResults fails the instanceof test and yields false.
        return (results instanceof LimitedFetchTaskResults)
                && ((LimitedFetchTaskResults) results).isLengthLimited();
    }

}
