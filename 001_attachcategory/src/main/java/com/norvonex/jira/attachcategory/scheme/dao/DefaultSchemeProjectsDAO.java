/*
 * Records which Jira projects belong to which scheme as rows of the PROJECT_SCHEME table, one row
 * per project, through ActiveObjects. Each write method first looks up the SCHEME row by ID and
 * changes project rows only if it exists, stamping that scheme's last-modified time and user key
 * inside the same executeInTransaction callback. The read methods stream PROJECT_SCHEME rows and
 * collect only their project IDs: for all rows, for one scheme, or grouped by scheme ID.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.ao.CustomTransactionManager;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOScheme;
import com.norvonex.jira.attachcategory.util.ObjectSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSchemeProjectsDAO implements SchemeProjectsDAO {
    private final ActiveObjects ao;
    private final CustomTransactionManager transactionManager;

    @Autowired
    public DefaultSchemeProjectsDAO(@ComponentImport ActiveObjects ao, CustomTransactionManager transactionManager) {
        this.ao = ao;
        this.transactionManager = transactionManager;
    }

    /**
     * Returns false and writes nothing when no scheme has schemeId; otherwise adds one
     * PROJECT_SCHEME row. PROJECT_ID is declared unique, so the project must not already be
     * assigned to any scheme.
     */
    @Override
    public boolean assignProjectIdWithScheme(int schemeId, long jiraProjectId, String lastModifiedUserKey) {
        return transactionManager.executeInTransaction(() -> getAOScheme(schemeId)
                .map(scheme -> {
                    setProjectId(schemeId, jiraProjectId);

                    scheme.setLastModifiedTimestamp(new Date().getTime());
                    scheme.setLastModifiedUserKey(lastModifiedUserKey);
                    scheme.save();

                    return true;
                })
                .orElse(false));
    }

    @Override
    public Collection<Long> getProjectIds() {
        // Only ID and PROJECT_ID are selected, so the streamed entities carry no scheme ID, and
        // with no order clause the rows come back in no set order.
        Query query = Query.select("ID, PROJECT_ID")
                .from(AOProjectScheme.class);

        LinkedList<Long> projectIds = new LinkedList<>();
        ao.stream(AOProjectScheme.class, query, entity -> {
            projectIds.add(entity.getProjectId());
        });

        return projectIds;
    }

    @Override
    public Collection<Long> getSchemeProjectIds(int schemeId) {
        Query query = Query.select("ID, PROJECT_ID")
                .from(AOProjectScheme.class)
                .where("SCHEME_ID = ?", schemeId)
                .order("ID");

        Collection<Long> projectIds = new ArrayList<>();
        ao.stream(AOProjectScheme.class, query, entity -> {
            projectIds.add(entity.getProjectId());
        });

        return projectIds;
    }

    @Override
    public Map<Integer, Collection<Long>> getProjectIdsBySchemeId() {
        Map<Integer, Collection<Long>> result = new HashMap<>();

        // Keyset paging: startId begins at -1, each query takes up to 1024 rows with a larger ID
        // in ID order, and the last ID passed to lastId becomes the next startId. The loop stops
        // once a page leaves lastId equal to startId, meaning no rows were left; for 2,500 rows
        // the queries return 1024, 1024, 452 and then 0 rows.
        int startId = -1;
        boolean stop = false;

        while (!stop) {
            Query query = Query.select("ID, SCHEME_ID, PROJECT_ID")
                    .from(AOProjectScheme.class)
                    .where("ID > ?", startId)
                    .order("ID")
                    .limit(1024);

            ObjectSink<Integer> lastId = new ObjectSink<>(startId);
            ao.stream(AOProjectScheme.class, query, entity -> {
                lastId.accept(entity.getID());
                // Groups each project ID under its row's scheme ID; a scheme with no rows gets no
                // key in the map.
                result.computeIfAbsent(entity.getSchemeId(), ArrayList::new)
                        .add(entity.getProjectId());
            });

            stop = startId == lastId.get();

            startId = lastId.get();
        }

        return result;
    }

    /**
     * Does nothing when the project has no PROJECT_SCHEME row or that row's scheme no longer
     * exists; otherwise stamps the scheme and deletes the project's row by PROJECT_ID.
     */
    @Override
    public void makeProjectUnassigned(long jiraProjectId, String lastModifiedUserKey) {
        transactionManager.executeInTransaction(() -> {
            getAOProjectScheme(jiraProjectId)
                .flatMap(aoProjectScheme -> getAOScheme(aoProjectScheme.getSchemeId()))
                .ifPresent(scheme -> {
                    scheme.setLastModifiedTimestamp(new Date().getTime());
                    scheme.setLastModifiedUserKey(lastModifiedUserKey);
                    scheme.save();

                    ao.deleteWithSQL(AOProjectScheme.class, "PROJECT_ID = ?", jiraProjectId);
                });

            // The callback's result is discarded by this void method.
            return null;
        });
    }

    /**
     * Replaces the scheme's whole project list rather than merging into it; an empty collection
     * leaves the scheme with no projects.
     */
    @Override
    public boolean updateSchemeProjectIds(int schemeId, Collection<Long> jiraProjectIds, String lastModifiedUserKey) {
        return transactionManager.executeInTransaction(() -> getAOScheme(schemeId)
                .map(scheme -> {
                    resetProjectIds(schemeId, jiraProjectIds);

                    scheme.setLastModifiedTimestamp(new Date().getTime());
                    scheme.setLastModifiedUserKey(lastModifiedUserKey);
                    scheme.save();

                    return true;
                })
                .orElse(false));
    }

    private void resetProjectIds(int schemeId, Collection<Long> jiraProjectIds) {
        // Deleting must come first: re-inserting a project that already belongs to this scheme
        // would otherwise clash with the unique PROJECT_ID.
        removeProjectIds(schemeId);

        jiraProjectIds.forEach(jiraProjectId -> setProjectId(schemeId, jiraProjectId));
    }

    private void removeProjectIds(int schemeId) {
        ao.deleteWithSQL(AOProjectScheme.class, "SCHEME_ID = ?", schemeId);
    }

    private void setProjectId(int aoSchemeId, long jiraProjectId) {
        // The values go to create as DBParams, so the not-null PROJECT_ID is present in the insert
        // itself.
        DBParam schemeIdParam = new DBParam(AOProjectScheme.SCHEME_ID, aoSchemeId);
        DBParam projectIdParam = new DBParam(AOProjectScheme.PROJECT_ID, jiraProjectId);

        ao.create(AOProjectScheme.class, schemeIdParam, projectIdParam);
    }

    private Optional<AOScheme> getAOScheme(int schemeId) {
        Query query = Query.select()
                .from(AOScheme.class)
                .where("ID = ?", schemeId)
                .limit(1);

        final AOScheme[] aoSchemes = ao.find(AOScheme.class, query);

        return aoSchemes.length > 0 ? Optional.of(aoSchemes[0]) : Optional.empty();
    }

    /**
     * PROJECT_ID is unique, so at most one row can match.
     */
    private Optional<AOProjectScheme> getAOProjectScheme(long jiraProjectId) {
        Query query = Query.select()
                .from(AOProjectScheme.class)
                .where("PROJECT_ID = ?", jiraProjectId)
                .limit(1);

        final AOProjectScheme[] aoProjectSchemes = ao.find(AOProjectScheme.class, query);

        return aoProjectSchemes.length > 0 ? Optional.of(aoProjectSchemes[0]) : Optional.empty();
    }
}
