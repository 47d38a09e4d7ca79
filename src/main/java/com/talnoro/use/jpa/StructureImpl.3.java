package com.talnoro.use.jpa;
import com.talnoro.cellculture.model.ProcedureName;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.pts.model.UserVisited;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.HNotification;
import com.talnoro.use.model.meta.Notification;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;

public class StructureImpl implements StructureInterface {

    private EntityManager entityManager;

    @Override
    @Transactional
    public void category( Long division_id, Long category_id, Long account_id, Long user_id )
    {
        Action action = new Action();
        action.setUser_id( user_id );
        action.setActionname_id( (long) 29 );
        getEntityManager().persist( action );
        // Closes every open row of account_id in the division. Note that the action is recorded
        // for user_id, the acting user, but the row update targets account_id.
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set action_off_id=:action_off_id where "
                + "user_id=:user_id and division_id=:division_id and action_off_id is null" );
        query.setParameter( "user_id", account_id );
        query.setParameter( "division_id", division_id );
        query.setParameter( "action_off_id", action.getAction_id() );
        query.executeUpdate();

        // A category_id of 0 only closes the current rows. A null category_id throws when it is
        // unboxed for this comparison.
        if ( category_id == 0 ) return;

        clearDivisionUser( account_id );
        UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
        userCategoryDivision.setAction_id( action.getAction_id() );
        userCategoryDivision.setUser_id( account_id );
        userCategoryDivision.setDivision_id( division_id );
        userCategoryDivision.setCategory_id( category_id );
        userCategoryDivision.setPreset( true );
        getEntityManager().persist( userCategoryDivision );
    }

    @Override
    @Transactional
    public void lastVisited( long division_id, long user_id, long container_id )
    {
        // Touches only the open row. If none exists, zero rows change and nothing is recorded.
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set container_id=:container_id where "
                + "division_id=:division_id and user_id=:user_id and action_off_id is null" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "container_id", container_id );
        query.executeUpdate();

    }

    @Override
    @Transactional
    public void lastVisited( long division_id, long user_id, long structure_id, Long type )
    {
        // Deleting before inserting leaves exactly one row per division, user, structure and type.
        // A null type matches no row in SQL, so nothing is deleted then.
        Query query = entityManager.createNativeQuery( "delete from USE_UserVisited where "
                + "division_id=:division_id and user_id=:user_id and structure_id=:structure_id and type_id=:type_id" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "structure_id", structure_id );
        query.setParameter( "type_id", type );
        query.executeUpdate();

        UserVisited userVisited = new UserVisited();
        userVisited.setDivision_id( division_id );
        userVisited.setStructure_id( structure_id );
        userVisited.setUser_id( user_id );
        userVisited.setType_id( type );
        getEntityManager().persist( userVisited );
    }

    @Override
    @Transactional
    public void setVisitedExperiment( long division_id, long user_id, long experiment_id )
    {
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set experiment_id=:experiment_id where "
                + "division_id=:division_id and user_id=:user_id and action_off_id is null" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "experiment_id", experiment_id );
        query.executeUpdate();
    }

    @Override
    @Transactional
    public Long addProcedure( ProcedureType procedureType )
    {
        entityManager.persist( procedureType );
        return procedureType.getActiontype_id();
    }

    @Override
    @Transactional
    public void editProcedure( ProcedureType procedureType )
    {
        entityManager.merge( procedureType );
    }

    @Override
    @Transactional
    public void sortProcedure( List<Long> sort )
    {
        // Positions are 1-based in list order: [7, 3, 9] gives 7→1, 3→2, 9→3. Ids not in the list
        // keep their old positions, and an empty list changes nothing.
        int position = 1;
        for ( Long id : sort )
        {
            Query query = entityManager
                    .createNativeQuery( "update CCT_ActionType set position=:position where actiontype_id=:actiontype_id" );
            query.setParameter( "position", position );
            query.setParameter( "actiontype_id", id );
            query.executeUpdate();
            position++;
        }
    }    

    @Override
    @Transactional
    public Long addProcedureName( ProcedureName procedureName )
    {
        entityManager.persist( procedureName );
        return procedureName.getActionname_id();
    }

    @Override
    @Transactional
    public void editProcedureName( ProcedureName procedureName )
    {
        entityManager.merge( procedureName );
    }

    @Override
    @Transactional
    public void sortProcedureName( List<Long> sort )
    {
        // Same 1-based numbering as sortProcedure.
        int position = 1;
        for ( Long id : sort )
        {
            Query query = entityManager
                    .createNativeQuery( "update CCT_ActionName set position=:position where actionname_id=:actionname_id" );
            query.setParameter( "position", position );
            query.setParameter( "actionname_id", id );
            query.executeUpdate();
            position++;
        }
    }


    @Override
    @Transactional
    public Long addNotification( Long division_id, Notification notification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        return notification.getNotification_id();
    }

    @Override
    @Transactional
    public void editNotification( Notification notification, HNotification hnotification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 41L );
        getEntityManager().persist( action );

        // The edit merges the current notification and keeps a history row stamped with the edit
        // action.
        getEntityManager().merge( notification );

        hnotification.setAction_id( action.getAction_id() );
        getEntityManager().persist( hnotification );
    }

    @Override
    @Transactional
    public void stopNotification( Notification notification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 42L );
        getEntityManager().persist( action );

        // A notification is stopped by setting action_off_id, not by deleting the row.
        notification.setAction_off_id( action.getAction_id() );
        getEntityManager().merge( notification );
    }

    @Override
    @Transactional
    public Long setNotification( Long id, Notification notification, Long type_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        // The notification is persisted first so its id exists when it is logged under id with
        // type_id.
        actionLog( notification.getNotification_id(), id, type_id, action.getAction_id() );
        return notification.getNotification_id();
    }

    @Override
    @Transactional
    public Long setAlert( Long id, Notification notification, Long type_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        // Closes this user's notifications that are already actively logged under the same parent
        // and type. The new notification is logged only afterwards, so it is not closed by this
        // update, and the closed and new rows share one action id.
        Query query = entityManager.createNativeQuery(
                "update USE_Notification set action_off_id=:action_id where notification_id in "
                        + "(select structure_id from USE_ActionLog al, USE_Action an where al.parent_id=:parent_id and "
                        + "al.actiontype_id=:actiontype_id and al.active=true and al.action_id=an.action_id and an.user_id=:user_id)" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "parent_id", id );
        query.setParameter( "actiontype_id", type_id );
        query.setParameter( "user_id", user.getUser_id() );
        query.executeUpdate();

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        actionLog( notification.getNotification_id(), id, type_id, action.getAction_id() );
        return notification.getNotification_id();
    }
    
    /**
     * Creates one container structure. It writes the name, row, column, 0 and 1 under column ids
     * 11 to 15, then logs the style link as type 7 and the parent link under relation. All rows
     * share the caller's action id.
     */
    private Structure container( Long division_id, Long parent_id, Long style_id, String value, 
            Long row, Long col, Long relation, Action action )
    {
        Structure structure = newStructure( division_id, 2L, 4L, action.getAction_id() );

        addValue( structure.getStructure_id(), 11L, value, action.getAction_id() );
        addValue( structure.getStructure_id(), 12L, Long.toString( row ), action.getAction_id() );
        addValue( structure.getStructure_id(), 13L, Long.toString( col ), action.getAction_id() );
        addValue( structure.getStructure_id(), 14L, Integer.toString( 0 ), action.getAction_id() );
        addValue( structure.getStructure_id(), 15L, Integer.toString( 1 ), action.getAction_id() );

        actionLog( structure.getStructure_id(), style_id, 7L, action.getAction_id() );
        actionLog( structure.getStructure_id(), parent_id, relation, action.getAction_id() );

        return structure;
    }

    
    @Override
    @Transactional
    public Long addContainer( Long division_id, Long parent_id, Long style_id, String value, Long row, Long col, User user,
            UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 32L );
        getEntityManager().persist( action );
        
        List<?> list = locationList( 5L, parent_id, row, col );
        if ( !list.isEmpty() )
        {
            // The reason is stored before throwing so the caller can report it. The
            // RuntimeException rolls back the transaction, including the action persisted above.
            uploadInfo.setCode( "Specified location is not empty" );
            throw new RuntimeException();
        }
        
        return container( division_id, parent_id, style_id, value, row, col, 5L, action ).getStructure_id();
    }

    @Override
    @Transactional
    public Long addContainer( Long division_id, Long parent_id, Long style_id, String value, List<NameValue> cells, Long postfix, 
            User user, UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 32L );
        getEntityManager().persist( action );
        
        Long id = 0L;
        // Each cell is checked before its container is created. Any occupied cell aborts the call
        // and rolls back containers already made in it.
        for ( NameValue nv : cells )
        {
            String[] str = nv.getValue().split( "_" );
            Long row = Long.valueOf( str[0] );
            Long col = Long.valueOf( str[1] );
            List<?> list = locationList( 5L, parent_id, row, col );
            if ( !list.isEmpty() )
            {
                uploadInfo.setCode( "Specified location is not empty" );
                throw new RuntimeException();
            }
            
            // With postfix 7 and three cells the names are Box7, Box8 and Box9. The id of the last
            // container is returned, or 0 when cells is empty.
            id = container( division_id, parent_id, style_id, value + (( postfix==null ) ? "" : postfix), row, col, 5L, action ).getStructure_id();
            if ( postfix != null)
                postfix++;
        }
        return id;
    }


    /**
     * Fills one level below parent_id. A child is created in every cell of the parent level's
     * maxrow × maxcol grid, and recursion stops at the first level missing from values. A 2×3
     * parent level gives six children under each container.
     */
    private void initializeContainer( Long division_id, Long parent_id, Long level, Map<Long, Initialize> values, Initialize parent, 
            Action action, UploadInfo uploadInfo ) throws Exception
    {
        // level is a boxed Long, so this increment rebinds the local only. The caller's level is
        // unchanged, which keeps all siblings at the same depth.
        level++;
        Initialize initialize = values.get( level );
        if ( initialize == null ) return;
        // The postfix restarts from the configured value for every parent container, so names
        // repeat across sibling subtrees.
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        for ( long row = 0; row < parent.getMaxrow(); row++ )
        {
            for ( long col = 0; col < parent.getMaxcol(); col++ )
            {
                Long style_id = initialize.getStyle();

                // postfix++ appends the current value before incrementing. "Tube" with postfix 5
                // gives Tube5, then Tube6.
                Structure container = container( division_id, parent_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, col, 5L, action );
                initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo  );
            }
        }
    }
    
    @Override
    @Transactional
    public void initializeContainer( Long division_id, Long parent_id, List<NameValue> cells, 
            Map<Long, Initialize> values, User user, UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 33L );
        getEntityManager().persist( action );
        
        Long level = 0L;
        Initialize initialize = values.get( level );
        // If values has no level 0, nothing is built, but the action persisted above still
        // commits.
        if ( initialize == null ) return;
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        for ( NameValue nv : cells )
        {
            // Each cell value is "row_col", so "2_3" means row 2, column 3. A value without "_" or
            // with non-numeric parts throws, which rolls back the whole transaction.
            String[] str = nv.getValue().split( "_" );
            Long row = Long.valueOf( str[0] );
            Long col = Long.valueOf( str[1] );
            List<?> list = locationList( 5L, parent_id, row, col );
            if ( !list.isEmpty() )
            {
                uploadInfo.setCode( "Specified location is not empty" );
                throw new RuntimeException();
            }
            
            Long style_id = initialize.getStyle();

            Structure container = container( division_id, parent_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, col, 5L, action );
            initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo  );
        }
    }
    
    @Override
    @Transactional
    public void quickSetup( Long division_id, Map<Long, Initialize> values, long row, User user, UploadInfo uploadInfo )
            throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 34L );
        getEntityManager().persist( action );

        Structure structure = null;
        Long parent = null;
        int i =1;
        // Builds a chain of level structures in entrySet order, each linked under the previous one
        // by type 20. The chain follows the level keys only if the map iterates in key order.
        for ( Map.Entry<Long, Initialize> entry : values.entrySet() )
        {
            Initialize value = entry.getValue();
            structure = newStructure( division_id, 2L, 2L, action.getAction_id() );

            addValue( structure.getStructure_id(), 4L, value.getName(), action.getAction_id() );
            // Only the last level in iteration order gets 1 under column 5. All others get 0.
            addValue( structure.getStructure_id(), 5L, Integer.toString( (values.size() == i )?1:0 ), action.getAction_id() );
            addValue( structure.getStructure_id(), 6L, Integer.toString( 1 ), action.getAction_id() );
            if ( parent != null ) 
                actionLog( structure.getStructure_id(), parent, 20L, action.getAction_id() );

            // Type and style are written back into each Initialize. The container creation below
            // reads getStyle, so this loop must run first.
            value.setType( structure.getStructure_id() );
            parent = structure.getStructure_id();
            i++;
            
            // The style name is the level name plus its grid size, for example "Rack 4X6".
            Style style = setStyle( division_id, value.getType(), value.getName() + " " + value.getMaxrow() + "X" + value.getMaxcol(), 
                    value.getMaxrow(), value.getMaxcol(), action );
            value.setStyle( style.getStyle_id() );
        }
        
        Long level = 0L;
        Initialize initialize = values.get( level );
        if ( initialize == null ) return;
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        Long style_id = initialize.getStyle();
        // The root container hangs directly under division_id at (row, 0).
        Structure container = container( division_id, division_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, 0L, 5L, action );
        initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo );
    }


    @Override
    @Transactional
    public void removeContainer( Long structure_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 35L );
        getEntityManager().persist( action );

        // Soft removal deactivates the active type 5 links and stamps the closing action. Unlike
        // removeNode, the remaining siblings are not renumbered.
        Query query = entityManager.createNativeQuery(
                "update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "structure_id", structure_id );
        query.executeUpdate();
    }

    @Override
    @Transactional
    public void removeNode( Long structure_id, User user )
    {
        List<Position> positions = new ArrayList<>();

        // Siblings are read before the link is deactivated: the subselect finds the parent only
        // through the node's still-active type 5 link, so running it afterwards would return no
        // rows and nothing would be renumbered.
        ResultSet rs = query( "select al.structure_id as structure_id,vv.numerical as row from USE_ActionLog al,V_ValueExt vv where "
                + "al.structure_id!=" + structure_id + " and "
                + "al.parent_id in "
                + "( select al1.parent_id from USE_ActionLog al1 where al1.structure_id=" + structure_id + " and al1.actiontype_id=5 "
                + "and al1.active=true) "
                + "and al.actiontype_id=5 and al.active=true and al.structure_id=vv.parent_id and vv.columnstyle_id=12 order by vv.numerical" );
        if ( rs != null )
            try
            {
                while ( rs.next() )
                {
                    Position position = new Position();
                    position.setParent( rs.getLong( "structure_id" ) );
                    position.setRow( rs.getInt( "row" ) );
                    positions.add( position );
                }
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }

        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 35L );
        getEntityManager().persist( action );

        Query query = entityManager.createNativeQuery(
                "update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "structure_id", structure_id );
        query.executeUpdate();

        // Renumbers the remaining siblings to 0..n-1 in their current row order and writes only
        // the rows that change. For example, siblings at rows 0, 2 and 3 keep 0 and move to 1 and
        // 2.
        Long row = 0L;
        for ( Position position : positions )
        {
            if ( row.longValue() != position.getRow() )
            {
                updateValue( position.getParent(), 12L, row.toString(), action.getAction_id() );
            }
            row++;
        }
    }

    @Override
    @Transactional
    public void renameContainer( Long structure_id, String value, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 36L );
        getEntityManager().persist( action );

        // Column 11 is where container() stores the name value.
        updateValue( structure_id, 11L, value, action.getAction_id() );
    }
    
    private void nodePosition( Long id, Position position )
    {
        // Only the first matching row is used. If the node is not found, position is left as
        // passed in.
        ResultSet rs = query( "select parent,row,col from V_Nodes where node=" + id );
        if ( rs != null )
        {
            try
            {
                if ( rs.next() )
                {
                    position.setParent( rs.getLong( "parent" ) );
                    position.setRow( rs.getInt( "row" ) );
                    position.setCol( rs.getInt( "col" ) );
                }
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }

    private void nodePositions( Long parent, List<Position> positions )
    {
        // Results come back ordered by row, then column.
        ResultSet rs = query( "select node,row,col from V_Nodes where parent=" + parent +
                " order by row,col" );
        if ( rs != null )
        {
            try
            {
                while ( rs.next() )
                {
                    Position position = new Position();
                    position.setNode( rs.getLong( "node" ) );
                    position.setRow( rs.getInt( "row" ) );
                    position.setCol( rs.getInt( "col" ) );
                    positions.add( position );
                }
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each node's row becomes its index in sort, and only the rows that differ are written.
     * structure_id is always written. Columns are not touched.
     */
    private void updatePosition( Long structure_id, String[] sort, Action action )
    {
        int row = 0;

        for ( String str : sort )
        {
            Long id = Long.valueOf( str );

            Position position = new Position();
            nodePosition( id, position );

            if ( row != position.getRow() || id.equals( structure_id ) )
            {
                updateValue( id, 12L, Integer.toString( row ), action.getAction_id() );
            }
            row++;
        }
    }

    /**
     * Advances one slot in row-major order and wraps after column maxcol-1. With maxcol 3, (0,1)
     * becomes (0,2) and (0,2) becomes (1,0). The row has no upper bound.
     */
    private Position nextPosition( Element parent, int row, int col )
    {
        if ( col >= ( parent.getMaxcol() - 1 ) )
        {
            col = 0;
            row++;
        }
        else
        {
            col++;
        }
        Position position = new Position();
        position.setRow( row );
        position.setCol( col );
        return position;
    }

    /**
     * Moves structure_id to the slot right after the last node that comes before it in sort, or to
     * (0,0) if it comes first. Every later node that sits exactly on the last slot written is
     * pushed to the next slot. With maxcol 3 and sort A(0,0), X, B(0,1), C(0,2), X goes to (0,1),
     * B to (0,2) and C to (1,0).
     */
    private void updatePosition( Long parent_id, Long structure_id, String[] sort, Action action )
    {
        Element parent = new Element();
        containerValues( parent, parent_id );
        boolean next = false;
        boolean move = false;

        int last_row = 0;
        int last_col = 0;
        for ( String str : sort )
        {
            Long id = Long.valueOf( str );

            Position position = new Position();
            nodePosition( id, position );
            // Once the move is done, last_row and last_col change only when a node is pushed. The
            // first node that does not collide therefore ends the chain of shifts.
            if ( move )
            {
                if ( last_row == position.getRow() && last_col == position.getCol() )
                {
                    Position current = nextPosition( parent, last_row, last_col );
                    last_row = current.getRow();
                    last_col = current.getCol();
                    updateValue( id, 12L, Integer.toString( last_row ), action.getAction_id() );
                    updateValue( id, 13L, Integer.toString( last_col ), action.getAction_id() );
                }
            }
            else
            {
                if ( id.equals( structure_id ) )
                {
                    move = true;
                    if ( next )
                    {
                        Position current = nextPosition( parent, last_row, last_col );
                        last_row = current.getRow();
                        last_col = current.getCol();
                    }
                    updateValue( id, 12L, Integer.toString( last_row ), action.getAction_id() );
                    updateValue( id, 13L, Integer.toString( last_col ), action.getAction_id() );
                }
                else
                {
                    last_row = position.getRow();
                    last_col = position.getCol();
                    next = true;
                }
            }
        }
    }

    // Collects the subtree below structure_id (up to ten levels deep) and re-parents its linked entries to dst_id.
    private void updateRoot( long structure_id, long dst_id, long src_id, long action_id )
    {
        // Does nothing when the destination equals the source.
        if ( dst_id != src_id )
        {
            StringBuilder str = new StringBuilder();
            // The table is dropped at commit, so this method can run only once per transaction. A
            // second call would try to create a table that still exists.
            str.append( "CREATE TEMPORARY table relation ( "
                    + "structure_id bigint, "
                    + "parent_id bigint ) ON COMMIT DROP; " );

            str.append( "insert into relation "
                    + "select al5.structure_id,al5.parent_id from USE_ActionLog al5 where al5.structure_id=" + structure_id + " and "
                    + "al5.actiontype_id=5 and al5.active=true; " );

            // Each pass adds the next level of active type 5 children. The "not in" check keeps
            // nodes that are already collected from being added again, so a cycle cannot grow the
            // table.
            for ( int i = 0; i < 10; i++ )
            {
                str.append( "insert into relation "
                        + "select al.structure_id,al.parent_id from USE_ActionLog al where "
                        + "al.parent_id in (select rl.structure_id from relation rl) and "
                        + "al.actiontype_id=5 and al.active=true and "
                        + "al.structure_id not in (select rl.structure_id from relation rl); " );
            }

            // Repoints the active type 34 entries of every structure linked by an active type 8
            // entry to a collected node, and stamps them with action_id. Entries already under
            // dst_id are left alone.
            str.append( "update USE_ActionLog set parent_id=" + dst_id + ",action_id=" + action_id + " "
                    + "where "
                    + "actiontype_id=34 and active=true and parent_id!=" + dst_id + " and "
                    + "structure_id in "
                    + "( "
                    + "select al8.structure_id "
                    + "from relation as rl,USE_ActionLog as al8 "
                    + "where al8.parent_id=rl.structure_id and al8.actiontype_id=8 and al8.active=true "
                    + ");" );
            Query query = entityManager.createNativeQuery( str.toString() );
            query.executeUpdate();
        }
    }
    
}
