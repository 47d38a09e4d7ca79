-- The PostgreSQL schema of the program: tables, reference rows, views and functions.
-- Load it with psql into a fresh database (bash db.sh does so).

-- Tables of the entities (ids are bigserial, as Hibernate's IDENTITY ids on PostgreSQL).
create table CCT_Action (action_id  bigserial not null, actiondate TIMESTAMP default now() not null, actiontype_id int8 not null, cell_id int8 not null, user_id int8 not null, primary key (action_id));
create table CCT_ActionName (actionname_id  bigserial not null, actiontype_id int8 not null, active boolean default true not null, cdate TIMESTAMP default now() not null, description varchar(255), name varchar(255) not null, note varchar(4096), position int4 not null, readonly boolean default false not null, required boolean default false not null, script varchar(255), view_id int8, primary key (actionname_id));
create table CCT_ActionType (actiontype_id  bigserial not null, action varchar(255) default 'process' not null, active boolean default true not null, cdate TIMESTAMP default now() not null, description varchar(255), division_id int8, name varchar(255) not null, position int4 not null, prefix_id int8, primary key (actiontype_id));
create table CCT_ActionValue (actionvalue_id  bigserial not null, action_id int8 not null, actionname_id int8 not null, active boolean default true not null, value varchar(255) not null, primary key (actionvalue_id));
create table CCT_Cell (cell_id  bigserial not null, cellline varchar(255) not null, cellline_id int8 not null, division_id int8, name varchar(255) not null, parent_id int8, primary key (cell_id));
create table CCT_Flask (flask_id  bigserial not null, action_id int8 not null, division_id int8, name varchar(255) not null, used_id int8, primary key (flask_id));
create table FWA_AwaitingQC (awaitingqc_id  bigserial not null, division_id int8 not null, name varchar(255) not null, primary key (awaitingqc_id));
create table FWA_Batch (batch_id  bigserial not null, action_id int8 not null, action_off_id int8, batch varchar(255) not null, catalognumber varchar(255), cellline varchar(255), division_id int8, parent_id int8, qcrequired boolean default false not null, primary key (batch_id));
create table FWA_BatchQC (batchqc_id  bigserial not null, action_id int8 not null, awaitingqc_id int8 not null, batch_id int8 not null, qcrequired int4 not null, primary key (batchqc_id));
create table FWA_HBatch (hbatch_id  bigserial not null, action_id int8 not null, batch varchar(255) not null, batch_id int8 not null, catalognumber varchar(255), cellline varchar(255), parent_id int8, qcrequired boolean default false not null, primary key (hbatch_id));
create table FWA_Reason (reason_id  bigserial not null, action_id int8 not null, action_off_id int8, description varchar(255), division_id int8, name varchar(255), sendmail boolean default false not null, state_id int8 not null, type_id int8 not null, primary key (reason_id));
create table FWA_Request (request_id  bigserial not null, action_id int8 not null, action_off_id int8, batch varchar(255), catalognumber varchar(255), cellline varchar(255) not null, division_id int8, notes varchar(4096), root_id int8 not null, shipto varchar(255) not null, vials int8 not null, primary key (request_id));
create table FWA_RequestStatus (requeststatus_id  bigserial not null, action_id int8 not null, action_off_id int8, note varchar(4096), request_id int8, type_id int8, primary key (requeststatus_id));
create table FWA_Shipping (shipping_id  bigserial not null, action_id int8 not null, action_off_id int8, cdate varchar(255), description varchar(4096), division_id int8, name varchar(255), reason_id int8 not null, removal varchar(255) not null, primary key (shipping_id));
create table RND_Level (level_id  bigserial not null, name varchar(255), primary key (level_id));
create table RND_ProjectUserLevel (projectuserlevel_id  bigserial not null, action_id int8 not null, action_off_id int8, level_id int8 not null, project_id int8 not null, user_id int8 not null, primary key (projectuserlevel_id));
create table USE_Action (action_id  bigserial not null, actiondate TIMESTAMP default now() not null, actionname_id int8, system boolean default false not null, user_id int8 not null, primary key (action_id));
create table USE_ActionLog (actionlog_id  bigserial not null, action_id int8 not null, action_off_id int8, actiontype_id int8 not null, active boolean default true not null, parent_id int8, structure_id int8 not null, primary key (actionlog_id));
create table USE_BoxColor (boxcolor_id  bigserial not null, action_id int8 not null, action_off_id int8, background varchar(255), division_id int8, text varchar(255), primary key (boxcolor_id));
create table USE_Category (category_id  bigserial not null, name varchar(255), primary key (category_id));
create table USE_CategoryMenu (categorymenu_id  bigserial not null, action_id int8 not null, action_off_id int8, active boolean default true not null, category_id int8 not null, menu_id int8 not null, primary key (categorymenu_id));
create table USE_CategoryModule (categorymodule_id  bigserial not null, action_id int8 not null, action_off_id int8, active boolean default true not null, category_id int8 not null, module_id int8 not null, primary key (categorymodule_id));
create table USE_Chemical (chemical_id  bigserial not null, action_id int8 not null, action_off_id int8, division_id int8, item varchar(255) not null, item_id int8 not null, primary key (chemical_id));
create table USE_ChemicalExperiment (chemicalexperiment_id  bigserial not null, action_id int8 not null, action_off_id int8, description varchar(4096), division_id int8, name varchar(255) not null, primary key (chemicalexperiment_id));
create table USE_ChemicalExperimentUser (chemicalexperimentuser_id  bigserial not null, action_id int8 not null, action_off_id int8, chemicalexperiment_id int8 not null, user_id int8 not null, primary key (chemicalexperimentuser_id));
create table USE_ChemicalProperty (chemicalproperty_id  bigserial not null, chemicalexperiment_id int8, division_id int8, name varchar(255) default '' not null, user_id int8, primary key (chemicalproperty_id));
create table USE_ChemicalSample (chemicalsample_id  bigserial not null, action_id int8 not null, action_off_id int8, chemical_id int8 not null, item varchar(255) not null, item_id int8 not null, primary key (chemicalsample_id));
create table USE_Collection (collection_id  bigserial not null, action_id int8 not null, action_off_id int8, primary key (collection_id));
create table USE_ColumnStyle (columnstyle_id  bigserial not null, active boolean default true not null, columntype_id int8 not null, columnview_id int8, pos_x int default 0 not null, pos_y int default 0 not null, required boolean default false not null, primary key (columnstyle_id));
create table USE_ColumnStyleDefaults (columnstyledefaults_id  bigserial not null, action_id int8 not null, action_off_id int8, columnstyle_id int8 not null, position int default 0 not null, value varchar(255) not null, primary key (columnstyledefaults_id));
create table USE_ColumnType (columntype_id  bigserial not null, name varchar(255) not null, primary key (columntype_id));
create table USE_ColumnValue (columnvalue_id  bigserial not null, columnstyle_id int8 not null, moment timestamp, numerical int8, scientific float8, value varchar(255) not null, primary key (columnvalue_id));
create table USE_ColumnValueUnits (columnvalueunits_id  bigserial not null, columnvalue_id int8 not null, value varchar(255) not null, primary key (columnvalueunits_id));
create table USE_ColumnView (columnview_id  bigserial not null, name varchar(255) not null, primary key (columnview_id));
create table USE_Curve (curve_id  bigserial not null, measurement_id int8 not null, x numeric(38, 18), y numeric(38, 18), primary key (curve_id));
create table USE_DefaultUnits (defaultunits_id  bigserial not null, columnstyle_id int8 not null, value varchar(255) not null, primary key (defaultunits_id));
create table USE_DefaultValues (defaultvalues_id  bigserial not null, value varchar(255) not null, primary key (defaultvalues_id));
create table USE_Division (division_id  bigserial not null, action_id int8 not null, action_off_id int8, description varchar(4096), name varchar(255) not null, primary key (division_id));
create table USE_Document (document_id  bigserial not null, content bytea, name varchar(255), type varchar(255), primary key (document_id));
create table USE_Favorite (favorite_id  bigserial not null, action_id int8 not null, action_off_id int8, description varchar(4096), division_id int8, name varchar(4096) not null, structure_id int8 not null, structuregroup_id int8 not null, type_id int8, primary key (favorite_id));
create table USE_HDivision (hdivision_id  bigserial not null, action_id int8 not null, description varchar(4096), division_id int8, name varchar(255), primary key (hdivision_id));
create table USE_HNotification (hnotification_id  bigserial not null, action_id int8 not null, actiondate TIMESTAMP, count int8, division_id int8, isprivate boolean default true not null, name varchar(255), notification varchar(4096), notification_id int8 not null, type_id int8, primary key (hnotification_id));
create table USE_HUser (huser_id  bigserial not null, action_id int8 not null, email varchar(255), location varchar(255), name varchar(255), phone varchar(255), screenname varchar(255), user_id int8, primary key (huser_id));
create table USE_Image (image_id  bigserial not null, action_id int8 not null, action_off_id int8, content bytea, division_id int8, name varchar(255), type varchar(255), primary key (image_id));
create table USE_MailSettings (mailsettings_id  bigserial not null, action_id int8 not null, action_off_id int8, hostname varchar(255) not null, mtpport varchar(255) not null, password bytea, sender varchar(255) not null, structure_id int8 not null, subject varchar(255) not null, tls boolean default true not null, to1 varchar(255) not null, to2 varchar(255) not null, to3 varchar(255) not null, to4 varchar(255) not null, to5 varchar(255) not null, type_id int8 not null, username varchar(255) not null, primary key (mailsettings_id));
create table USE_Measurement (measurement_id  bigserial not null, action_id int8 not null, action_off_id int8, experiment_id int8 not null, parent_id int8 not null, ptype int8 not null, primary key (measurement_id));
create table USE_Menu (menu_id  bigserial not null, module_id int8 not null, name varchar(255), position int4 not null, primary key (menu_id));
create table USE_Module (module_id  bigserial not null, name varchar(255), position int4 not null, primary key (module_id));
create table USE_Note (note_id  bigserial not null, action_id int8 not null, action_off_id int8, comment varchar(4096) not null, name varchar(255) not null, parent_id int8 not null, ptype int8 not null, primary key (note_id));
create table USE_NoteType (notetype_id  bigserial not null, action_id int8 not null, action_off_id int8, name varchar(255) not null, parent_id int8 not null, primary key (notetype_id));
create table USE_Notification (notification_id  bigserial not null, action_id int8 not null, action_off_id int8, actiondate TIMESTAMP default now(), count int8, division_id int8, isprivate boolean default true not null, name varchar(255), notification varchar(4096), type_id int8, primary key (notification_id));
create table USE_ReasonMail (mailreason_id  bigserial not null, action_id int8 not null, action_off_id int8, division_id int8, hostname varchar(255) not null, mtpport varchar(255) not null, password bytea, reason_id int8 not null, sender varchar(255) not null, subject varchar(255) not null, tls boolean default true not null, to1 varchar(255) not null, to2 varchar(255) not null, to3 varchar(255) not null, to4 varchar(255) not null, to5 varchar(255) not null, username varchar(255) not null, primary key (mailreason_id));
create table USE_SCMeasurement (scmeasurement_id  bigserial not null, division_id int8, measurement_id int8 not null, user_id int8 not null, primary key (scmeasurement_id));
create table USE_SearchQuery (searchquery_id  bigserial not null, action_id int8 not null, action_off_id int8, barcodeend varchar(255), barcodestart varchar(255), batch_id varchar(255), catalognumber varchar(255), cellline varchar(255), division_id int8, enddate varchar(255), location_id int8, name varchar(4096) not null, removalend varchar(255), removalstart varchar(255), reportuser int8, samplesend varchar(255), samplesstart varchar(255), shipped_id varchar(255), shippinreason int8, shippintype int8, startdate varchar(255), type_id int8, value varchar(255), primary key (searchquery_id));
create table USE_SearchValue (searchvalue_id  bigserial not null, columnstyle_id int8 not null, structure_id int8 not null, value varchar(255), primary key (searchvalue_id));
create table USE_SendMail (sendmail_id  bigserial not null, action_id int8 not null, action_off_id int8, hostname varchar(255) not null, mtpport varchar(255) not null, password bytea, sender varchar(255) not null, structure_id int8 not null, subject varchar(255) not null, tls boolean default true not null, to1 varchar(255) not null, to2 varchar(255) not null, to3 varchar(255) not null, to4 varchar(255) not null, to5 varchar(255) not null, type_id int8 not null, username varchar(255) not null, primary key (sendmail_id));
create table USE_Structure (structure_id  bigserial not null, action_id int8 not null, action_off_id int8, active boolean default true not null, division_id int8, parent_id int8, structuretype_id int8 not null, primary key (structure_id));
create table USE_StructureGroup (structuregroup_id  bigserial not null, structure_id int8 not null, structuregroupname_id int8 not null, primary key (structuregroup_id));
create table USE_StructureGroupName (structuregroupname_id  bigserial not null, name varchar(255) not null, primary key (structuregroupname_id));
create table USE_StructureType (structuretype_id  bigserial not null, name varchar(255) not null, primary key (structuretype_id));
create table USE_User (user_id  bigserial not null, action_id int8 not null, action_off_id int8, email varchar(255), location varchar(255), name varchar(255) not null, password bytea, phone varchar(255), screenname varchar(255), primary key (user_id));
create table USE_UserCategoryDivision (usercategorydivision_id  bigserial not null, action_id int8 not null, action_off_id int8, batch_id int8, category_id int8 not null, container_id int8, division_id int8, experiment_id int8, lastVisited varchar(255), preset boolean default false not null, project_id int8, user_id int8 not null, primary key (usercategorydivision_id));
create table USE_UserCollection (usercollection_id  bigserial not null, action_id int8 not null, action_off_id int8, collection_id int8 not null, user_id int8 not null, primary key (usercollection_id));
create table USE_UserLogged (userlogged_id  bigserial not null, cdate TIMESTAMP default now(), host varchar(255), user_id int8, primary key (userlogged_id));
create table USE_UserVisited (uservisited_id  bigserial not null, cdate TIMESTAMP default now() not null, division_id int8, structure_id int8 not null, type_id int8, user_id int8 not null, primary key (uservisited_id));

create index IDX_CCT_Action_actiontype on CCT_Action (actiontype_id);
create index IDX_CCT_Action_actiondate on CCT_Action (actiondate);
create index IDX_CCT_Action_cell on CCT_Action (cell_id);
create index IDX_CCT_Action_user on CCT_Action (user_id);
create index IDX_ActionName_actiontype on CCT_ActionName (actiontype_id);
create index IDX_ActionName_columntype on CCT_ActionName (view_id);
create index IDX_ActionName_position on CCT_ActionName (position);
create index IDX_ActionName_readonly on CCT_ActionName (readonly);
create index IDX_ActionName_required on CCT_ActionName (required);
create index IDX_ActionName_active on CCT_ActionName (active);
create index IDX_ActionType_prefix on CCT_ActionType (prefix_id);
create index IDX_ActionType_active on CCT_ActionType (active);
create index IDX_ActionType_division on CCT_ActionType (division_id);
create index IDX_ActionType_position on CCT_ActionType (position);
create index IDX_ActionValue_actionname on CCT_ActionValue (actionname_id);
create index IDX_ActionValue_action on CCT_ActionValue (action_id);
create index IDX_ActionValue_active on CCT_ActionValue (active);
create index IDX_Cell_cellline on CCT_Cell (cellline_id);
create index IDX_Cell_parent on CCT_Cell (parent_id);
create index IDX_Cell_division on CCT_Cell (division_id);
create index IDX_Flask_action on CCT_Flask (action_id);
create index IDX_Flask_division on CCT_Flask (division_id);
create index IDX_Flask_used on CCT_Flask (used_id);
create index IDX_AwaitingQC_name on FWA_AwaitingQC (name);
create index IDX_AwaitingQC_division on FWA_AwaitingQC (division_id);
create index IDX_Batch_division on FWA_Batch (division_id);
create index IDX_Batch_action on FWA_Batch (action_id);
create index IDX_Batch_catalognumber on FWA_Batch (catalognumber);
create index IDX_Batch_parent on FWA_Batch (parent_id);
create index IDX_Batch_qcrequired on FWA_Batch (qcrequired);
create index IDX_Batch_batch on FWA_Batch (batch);
create index IDX_Batch_cellline on FWA_Batch (cellline);
create index IDX_Batch_action_off on FWA_Batch (action_off_id);
create index IDX_BatchQC_batch on FWA_BatchQC (batch_id);
create index IDX_BatchQC_awaitingqc on FWA_BatchQC (awaitingqc_id);
create index IDX_BatchQC_action on FWA_BatchQC (action_id);
create index IDX_BatchQC_qcrequired on FWA_BatchQC (qcrequired);
create index IDX_HBatch_batch on FWA_HBatch (batch);
create index IDX_HBatch_catalognumber on FWA_HBatch (catalognumber);
create index IDX_HBatch_qcrequired on FWA_HBatch (qcrequired);
create index IDX_HBatch_cellline on FWA_HBatch (cellline);
create index IDX_HBatch_action on FWA_HBatch (action_id);
create index IDX_HBatch_batch_id on FWA_HBatch (batch_id);
create index IDX_HBatch_parent on FWA_HBatch (parent_id);
create index IDX_Reason_sendmail on FWA_Reason (sendmail);
create index IDX_Reason_action on FWA_Reason (action_id);
create index IDX_Reason_division on FWA_Reason (division_id);
create index IDX_Reason_type on FWA_Reason (type_id);
create index IDX_Reason_action_off on FWA_Reason (action_off_id);
create index IDX_Reason_name on FWA_Reason (name);
create index IDX_Reason_description on FWA_Reason (description);
create index IDX_Reason_state on FWA_Reason (state_id);
create index IDX_Request_action_off on FWA_Request (action_off_id);
create index IDX_Request_root on FWA_Request (root_id);
create index IDX_Request_vials on FWA_Request (vials);
create index IDX_Request_shipto on FWA_Request (shipto);
create index IDX_Request_catalognumber on FWA_Request (catalognumber);
create index IDX_Request_cellline on FWA_Request (cellline);
create index IDX_Request_division on FWA_Request (division_id);
create index IDX_Request_notes on FWA_Request (notes);
create index IDX_Request_action on FWA_Request (action_id);
create index IDX_Request_batch on FWA_Request (batch);
create index IDX_RequestStatus_action_off on FWA_RequestStatus (action_off_id);
create index IDX_RequestStatus_action on FWA_RequestStatus (action_id);
create index IDX_RequestStatus_type on FWA_RequestStatus (type_id);
create index IDX_RequestStatus_request on FWA_RequestStatus (request_id);
create index IDX_RequestStatus_note on FWA_RequestStatus (note);
create index IDX_Shipping_reason on FWA_Shipping (reason_id);
create index IDX_Shipping_division on FWA_Shipping (division_id);
create index IDX_Shipping_name on FWA_Shipping (name);
create index IDX_Shipping_action_off on FWA_Shipping (action_off_id);
create index IDX_Shipping_action on FWA_Shipping (action_id);
create index IDX_Shipping_cdate on FWA_Shipping (cdate);
create index IDX_Shipping_description on FWA_Shipping (description);
create index IDX_Shipping_removal on FWA_Shipping (removal);
create index IDX_ProjectUserLevel_level on RND_ProjectUserLevel (level_id);
create index IDX_ProjectUserLevel_user on RND_ProjectUserLevel (user_id);
create index IDX_ProjectUserLevel_project on RND_ProjectUserLevel (project_id);
create index IDX_ProjectUserLevel_action on RND_ProjectUserLevel (action_id);
create index IDX_ProjectUserLevel_action_off on RND_ProjectUserLevel (action_off_id);
create index IDX_Action_actiondate on USE_Action (actiondate);
create index IDX_Action_active on USE_Action (system);
create index IDX_Action_user on USE_Action (user_id);
create index IDX_Action_actionname on USE_Action (actionname_id);
create index IDX_ActionLog_action_off on USE_ActionLog (action_off_id);
create index IDX_ActionLog_actiontype on USE_ActionLog (actiontype_id);
create index IDX_ActionLog_structure on USE_ActionLog (structure_id);
create index IDX_ActionLog_action on USE_ActionLog (action_id);
create index IDX_ActionLog_active on USE_ActionLog (active);
create index IDX_ActionLog_parent on USE_ActionLog (parent_id);
create index IDX_BoxColor_division on USE_BoxColor (division_id);
create index IDX_BoxColor_action_off on USE_BoxColor (action_off_id);
create index IDX_BoxColor_action on USE_BoxColor (action_id);
create index IDX_CategoryMenu_action on USE_CategoryMenu (action_id);
create index IDX_CategoryMenu_active on USE_CategoryMenu (active);
create index IDX_CategoryMenu_category on USE_CategoryMenu (category_id);
create index IDX_CategoryMenu_action_off on USE_CategoryMenu (action_off_id);
create index IDX_CategoryMenu_menu on USE_CategoryMenu (menu_id);
create index IDX_CategoryModule_category on USE_CategoryModule (category_id);
create index IDX_CategoryModule_action_off on USE_CategoryModule (action_off_id);
create index IDX_CategoryModule_module on USE_CategoryModule (module_id);
create index IDX_CategoryModule_action on USE_CategoryModule (action_id);
create index IDX_CategoryModule_active on USE_CategoryModule (active);
create index IDX_Chemical_division on USE_Chemical (division_id);
create index IDX_Chemical_action on USE_Chemical (action_id);
create index IDX_Chemical_item on USE_Chemical (item);
create index IDX_Chemical_item_id on USE_Chemical (item_id);
create index IDX_Chemical_action_off on USE_Chemical (action_off_id);
create index IDX_ChemicalExperiment_description on USE_ChemicalExperiment (description);
create index IDX_ChemicalExperiment_name on USE_ChemicalExperiment (name);
create index IDX_ChemicalExperiment_action on USE_ChemicalExperiment (action_id);
create index IDX_ChemicalExperiment_division on USE_ChemicalExperiment (division_id);
create index IDX_ChemicalExperiment_action_off on USE_ChemicalExperiment (action_off_id);
create index IDX_ChemicalExperimentUser_chemicalexperiment on USE_ChemicalExperimentUser (chemicalexperiment_id);
create index IDX_ChemicalExperimentUser_action on USE_ChemicalExperimentUser (action_id);
create index IDX_ChemicalExperimentUser_user on USE_ChemicalExperimentUser (user_id);
create index IDX_ChemicalExperimentUser_action_off on USE_ChemicalExperimentUser (action_off_id);
create index IDX_ChemicalProperty_division on USE_ChemicalProperty (division_id);
create index IDX_ChemicalProperty_user on USE_ChemicalProperty (user_id);
create index IDX_ChemicalProperty_chemicalexperiment on USE_ChemicalProperty (chemicalexperiment_id);
create index IDX_ChemicalProperty_name on USE_ChemicalProperty (name);
create index IDX_ChemicalSample_action_off on USE_ChemicalSample (action_off_id);
create index IDX_ChemicalSample_action on USE_ChemicalSample (action_id);
create index IDX_ChemicalSample_item_id on USE_ChemicalSample (item_id);
create index IDX_ChemicalSample_chemical on USE_ChemicalSample (chemical_id);
create index IDX_ChemicalSample_item on USE_ChemicalSample (item);
create index IDX_Collection_action on USE_Collection (action_id);
create index IDX_Collection_action_off on USE_Collection (action_off_id);
create index IDX_ColumnStyle_columntype on USE_ColumnStyle (columntype_id, columnview_id);
create index IDX_ColumnStyle_pos_x on USE_ColumnStyle (pos_x);
create index IDX_ColumnStyle_active on USE_ColumnStyle (active);
create index IDX_ColumnStyle_pos_y on USE_ColumnStyle (pos_y);
create index IDX_ColumnStyleDefaults_value on USE_ColumnStyleDefaults (value);
create index IDX_ColumnStyleDefaults_action_off on USE_ColumnStyleDefaults (action_off_id);
create index IDX_ColumnStyleDefaults_action on USE_ColumnStyleDefaults (action_id);
create index IDX_ColumnStyleDefaults_columnstyle on USE_ColumnStyleDefaults (columnstyle_id);
create index IDX_ColumnStyleDefaults_position on USE_ColumnStyleDefaults (position);
create index IDX_ColumnValue_columnstyle on USE_ColumnValue (columnstyle_id);
create index IDX_ColumnValue_value on USE_ColumnValue (value);
create index IDX_ColumnValue_scientific on USE_ColumnValue (scientific);
create index IDX_ColumnValue_moment on USE_ColumnValue (moment);
create index IDX_ColumnValue_numerical on USE_ColumnValue (numerical);
create index IDX_ColumnValueUnits_value on USE_ColumnValueUnits (value);
create index IDX_ColumnValueUnits_columnvalue on USE_ColumnValueUnits (columnvalue_id);
create index IDX_Curve_measurement on USE_Curve (measurement_id);
create index IDX_DefaultUnits_value on USE_DefaultUnits (value);
create index IDX_DefaultUnits_columnstyle on USE_DefaultUnits (columnstyle_id);
create index IDX_DefaultValues_value on USE_DefaultValues (value);
create index IDX_Division_action_off on USE_Division (action_off_id);
create index IDX_Division_action on USE_Division (action_id);
create index IDX_Favorite_name on USE_Favorite (name);
create index IDX_Favorite_structuregroup on USE_Favorite (structuregroup_id);
create index IDX_Favorite_action on USE_Favorite (action_id);
create index IDX_Favorite_division on USE_Favorite (division_id);
create index IDX_Favorite_action_off on USE_Favorite (action_off_id);
create index IDX_Favorite_structure on USE_Favorite (structure_id);
create index IDX_Favorite_type on USE_Favorite (type_id);
create index IDX_Favorite_description on USE_Favorite (description);
create index IDX_HDivision_action on USE_HDivision (action_id);
create index IDX_HNotification_type on USE_HNotification (type_id);
create index IDX_HNotification_action on USE_HNotification (action_id);
create index IDX_HNotification_notification_id on USE_HNotification (notification_id);
create index IDX_HNotification_isprivate on USE_HNotification (isprivate);
create index IDX_HNotification_notification on USE_HNotification (notification);
create index IDX_HNotification_actiondate on USE_HNotification (actiondate);
create index IDX_HNotification_count on USE_HNotification (count);
create index IDX_HNotification_division on USE_HNotification (division_id);
create index IDX_HNotification_name on USE_HNotification (name);
create index IDX_HUser_action on USE_HUser (action_id);
create index IDX_HUser_user on USE_HUser (user_id);
create index IDX_Image_division on USE_Image (division_id);
create index IDX_Image_action on USE_Image (action_id);
create index IDX_Image_action_off on USE_Image (action_off_id);
create index IDX_MailSettings_type on USE_MailSettings (type_id);
create index IDX_MailSettings_action_off on USE_MailSettings (action_off_id);
create index IDX_MailSettings_structure on USE_MailSettings (structure_id);
create index IDX_MailSettings_action on USE_MailSettings (action_id);
create index IDX_Measurement_ptype on USE_Measurement (ptype);
create index IDX_Measurement_parent on USE_Measurement (parent_id);
create index IDX_Measurement_experiment on USE_Measurement (experiment_id);
create index IDX_Measurement_action on USE_Measurement (action_id);
create index IDX_Measurement_action_off on USE_Measurement (action_off_id);
create index IDX_Menu_module on USE_Menu (module_id);
create index IDX_Note_action on USE_Note (action_id);
create index IDX_Note_comment on USE_Note (comment);
create index IDX_Note_name on USE_Note (name);
create index IDX_Note_parent_id on USE_Note (parent_id);
create index IDX_Note_action_off on USE_Note (action_off_id);
create index IDX_Note_ptype on USE_Note (ptype);
create index IDX_NoteType_name on USE_NoteType (name);
create index IDX_NoteType_action_off on USE_NoteType (action_off_id);
create index IDX_NoteType_action on USE_NoteType (action_id);
create index IDX_NoteType_parent_id on USE_NoteType (parent_id);
create index IDX_Notification_notification on USE_Notification (notification);
create index IDX_Notification_name on USE_Notification (name);
create index IDX_Notification_action_off on USE_Notification (action_off_id);
create index IDX_Notification_isprivate on USE_Notification (isprivate);
create index IDX_Notification_division on USE_Notification (division_id);
create index IDX_Notification_action on USE_Notification (action_id);
create index IDX_Notification_actiondate on USE_Notification (actiondate);
create index IDX_Notification_count on USE_Notification (count);
create index IDX_Notification_type on USE_Notification (type_id);
create index IDX_ReasonMail_action on USE_ReasonMail (action_id);
create index IDX_ReasonMail_reason on USE_ReasonMail (reason_id);
create index IDX_ReasonMail_action_off on USE_ReasonMail (action_off_id);
create index IDX_ReasonMail_division on USE_ReasonMail (division_id);
create index IDX_SCMeasurement_user on USE_SCMeasurement (user_id);
create index IDX_SCMeasurement_measurement on USE_SCMeasurement (measurement_id);
create index IDX_SCMeasurement_division on USE_SCMeasurement (division_id);
create index IDX_SearchQuery_action on USE_SearchQuery (action_id);
create index IDX_SearchQuery_action_off on USE_SearchQuery (action_off_id);
create index IDX_SearchQuery_name on USE_SearchQuery (name);
create index IDX_SearchQuery_division on USE_SearchQuery (division_id);
create index IDX_SearchValue_columnstyle on USE_SearchValue (columnstyle_id);
create index IDX_SearchValue_structure on USE_SearchValue (structure_id);
create index IDX_SendMail_structure on USE_SendMail (structure_id);
create index IDX_SendMail_action_off on USE_SendMail (action_off_id);
create index IDX_SendMail_action on USE_SendMail (action_id);
create index IDX_SendMail_type on USE_SendMail (type_id);
create index IDX_Structure_action_off on USE_Structure (action_off_id);
create index IDX_Structure_division on USE_Structure (division_id);
create index IDX_Structure_structuretype on USE_Structure (structuretype_id);
create index IDX_Structure_parent on USE_Structure (parent_id);
create index IDX_Structure_action on USE_Structure (action_id);
create index IDX_Structure_active on USE_Structure (active);
create index IDX_StructureGroup_structure on USE_StructureGroup (structure_id);
create index IDX_StructureGroup_structuregroupname on USE_StructureGroup (structuregroupname_id);
create index IDX_User_action_off on USE_User (action_off_id);
create index IDX_User_action on USE_User (action_id);
create index IDX_UserCategoryDivision_category on USE_UserCategoryDivision (category_id);
create index IDX_UserCategoryDivision_user on USE_UserCategoryDivision (user_id);
create index IDX_UserCategoryDivision_division on USE_UserCategoryDivision (division_id);
create index IDX_UserCategoryDivision_action_off on USE_UserCategoryDivision (action_off_id);
create index IDX_UserCategoryDivision_current on USE_UserCategoryDivision (preset);
create index IDX_UserCategoryDivision_action on USE_UserCategoryDivision (action_id);
create index IDX_UserCollection_user on USE_UserCollection (user_id);
create index IDX_UserCollection_bpmroup on USE_UserCollection (collection_id);
create index IDX_UserCollection_action on USE_UserCollection (action_id);
create index IDX_UserCollection_action_off on USE_UserCollection (action_off_id);
create index IDX_UserLogged_user on USE_UserLogged (user_id);
create index IDX_UserVisited_type on USE_UserVisited (type_id);
create index IDX_UserVisited_division on USE_UserVisited (division_id);
create index IDX_UserVisited_user on USE_UserVisited (user_id);
create index IDX_UserVisited_structure on USE_UserVisited (structure_id);

-- Names of the actions (USE_Action.actionname_id), read by the activity report.
create table USE_ActionName (actionname_id int8 not null, name varchar(255) not null, primary key (actionname_id));
insert into USE_ActionName (actionname_id, name) values
	(1, 'Default'),
	(2, 'Add type'),
	(3, 'Add column'),
	(4, 'Edit column'),
	(5, 'Add table'),
	(6, 'Edit table'),
	(7, 'Add value'),
	(8, 'Edit value'),
	(9, 'Import values'),
	(10, 'Create batch'),
	(11, 'New samples'),
	(12, 'Add samples to batch'),
	(13, 'Ship or remove samples'),
	(14, 'Set parent batch'),
	(15, 'Paste samples'),
	(16, 'Edit batch'),
	(17, 'New arrival'),
	(18, 'Reset vials'),
	(20, 'Archive or release'),
	(21, 'Add prefix'),
	(22, 'Edit prefix'),
	(23, 'Add user'),
	(24, 'Add user to site'),
	(25, 'Edit user site'),
	(26, 'Suppress user'),
	(27, 'Add site'),
	(28, 'Edit site'),
	(29, 'Add site user'),
	(30, 'Mail settings'),
	(31, 'Copy sample group'),
	(32, 'Add container'),
	(33, 'Initialize container'),
	(34, 'Quick setup'),
	(35, 'Remove container'),
	(36, 'Rename'),
	(37, 'Move'),
	(38, 'Edit type parent'),
	(39, 'Add style'),
	(40, 'Add notification'),
	(41, 'Edit notification'),
	(42, 'Stop notification'),
	(43, 'Upload image'),
	(44, 'Suppress image'),
	(45, 'Set structure image'),
	(46, 'Upload document'),
	(47, 'Add reason'),
	(48, 'Suppress reason'),
	(50, 'Edit chemical experiment'),
	(51, 'Suppress chemical experiment'),
	(52, 'Grant chemical experiment'),
	(53, 'Revoke chemical experiment'),
	(54, 'Add chemicals'),
	(55, 'Add chemical samples'),
	(56, 'Upload measurements'),
	(57, 'Freeze'),
	(58, 'Thaw'),
	(61, 'Add request'),
	(62, 'Request status'),
	(63, 'QC platforms'),
	(64, 'Add project'),
	(65, 'Project user level'),
	(66, 'Add project row'),
	(67, 'Archive project'),
	(68, 'Add note type'),
	(69, 'Suppress note type'),
	(70, 'Add note'),
	(71, 'Concept users'),
	(72, 'Concept groups'),
	(73, 'Update positions'),
	(74, 'Bookmark'),
	(75, 'Add box bookmark'),
	(76, 'Suppress box bookmark'),
	(77, 'Import plate'),
	(78, 'Save search'),
	(79, 'Suppress search'),
	(80, 'Disconnect site user'),
	(81, 'Edit user'),
	(82, 'Edit password'),
	(83, 'Suppress site'),
	(85, 'Deny level access'),
	(86, 'Transfer samples'),
	(87, 'Receive samples'),
	(88, 'Transfer batch'),
	(89, 'Receive batch'),
	(90, 'Transfer records'),
	(91, 'Receive records');

-- Column types and views, structure types, and the system column styles the code hard-wires.
insert into USE_ColumnType (columntype_id, name) values (1, 'STRING'), (2, 'INTEGER'), (3, 'DATE'), (4, 'DECIMAL'), (5, 'CURRENCY'), (6, 'DATETIME');
insert into USE_ColumnView (columnview_id, name) values (1, 'Text'), (2, 'Select'), (3, 'Textarea'), (4, 'Checkbox'), (5, 'Multiselect'), (9, 'Auto increment');
insert into USE_StructureType (structuretype_id, name) values (1, 'Table'), (2, 'Row');
insert into USE_ColumnStyle (columnstyle_id, columntype_id, columnview_id) values
	(1, 1, 1),
	(2, 1, 1),
	(3, 1, 1),
	(4, 1, 1),
	(5, 1, 1),
	(6, 1, 1),
	(7, 1, 1),
	(8, 1, 1),
	(9, 1, 1),
	(10, 1, 1),
	(11, 1, 1),
	(12, 2, 1),
	(13, 2, 1),
	(14, 1, 1),
	(15, 1, 1),
	(16, 1, 1),
	(17, 1, 1),
	(18, 2, 1),
	(19, 1, 1),
	(20, 1, 1),
	(32, 1, 1);
select setval('use_columnstyle_columnstyle_id_seq', 100);

-- Structures 1-8 are reserved: 2 container types, 3 container styles, 4 containers and vial locations, 5 barcode prefixes.
insert into USE_Structure (structure_id, action_id, structuretype_id, parent_id) select i, 1, 1, 0 from generate_series(1, 8) i;
select setval('use_structure_structure_id_seq', 8);
insert into USE_StructureGroupName (structuregroupname_id, name) values (1, 'Default'), (2, 'Projects'), (5, 'Assays'), (12, 'Sample types');
select setval('use_structuregroupname_structuregroupname_id_seq', 12);

-- One administrator (login admin, password admin) in one site, with the site's two reasons.
insert into USE_Category (category_id, name) values (1, 'Administrator'), (2, 'User');
select setval('use_category_category_id_seq', 2);
insert into USE_Action (action_id, actionname_id, system, user_id) values (1, 1, true, 1);
select setval('use_action_action_id_seq', 1);
insert into USE_User (user_id, action_id, name, screenname, password) values (1, 1, 'admin', 'Administrator', decode(md5('admin'), 'hex'));
select setval('use_user_user_id_seq', 1);
insert into USE_Division (division_id, action_id, name) values (1, 1, 'Laboratory');
select setval('use_division_division_id_seq', 1);
insert into USE_UserCategoryDivision (user_id, category_id, division_id, action_id, preset) values (1, 1, 1, 1, true);
insert into FWA_Reason (action_id, division_id, name, description, type_id, state_id) values (1, 1, 'Bad Batch', 'Bad Batch', 1, 0), (1, 1, 'Shipping', 'Shipping', 2, 1);

-- Cell-culture procedure types 1-5 and the read-only parameters 1-8 of thaw and split.
insert into CCT_ActionType (actiontype_id, action, name, description, position, division_id) values
	(1, 'thaw', 'Thaw', 'Thaw', 1, 1), (2, 'split', 'Split', 'Split', 2, 1), (3, 'process', 'Freeze', 'Freeze', 3, 1),
	(4, 'process', 'Seeding', 'Seeding', 4, 1), (5, 'process', 'Delivery', 'Delivery', 5, 1);
select setval('cct_actiontype_actiontype_id_seq', 5);
insert into CCT_ActionName (actionname_id, actiontype_id, name, position, readonly, view_id) values
	(1, 1, 'Thaw date', 1, true, 1), (2, 1, 'Passage', 2, true, 1), (3, 1, 'Vials', 3, true, 1),
	(4, 2, 'Thaw date', 1, true, 1), (5, 2, 'Passage', 2, true, 1), (6, 2, 'Ratio', 3, true, 1), (7, 2, 'Split', 4, true, 1), (8, 2, 'Flasks', 5, true, 1);
select setval('cct_actionname_actionname_id_seq', 8);

-- Values: the active type-4 links of a row to its column values.
create view V_Value as
	select al.parent_id, cv.columnstyle_id, cv.value, cv.numerical, cv.moment, cv.scientific, cv.columnvalue_id, al.action_id
	from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id
	where al.actiontype_id=4 and al.active;
create view V_ValueExt as select parent_id, columnstyle_id, value, numerical from V_Value;

-- Positions: a linked structure with its row and column (12, 13) as text; vial locations (type 8) with numeric ones.
create view V_Position as
	select al.structure_id, al.actiontype_id, al.parent_id, r.value as row, c.value as col
	from USE_ActionLog al
	join V_Value r on r.parent_id=al.structure_id and r.columnstyle_id=12
	join V_Value c on c.parent_id=al.structure_id and c.columnstyle_id=13
	where al.active;
create view V_VialPosition as
	select al.structure_id as vial_id, al.parent_id as plate_id, r.numerical as row, c.numerical as col
	from USE_ActionLog al
	join V_Value r on r.parent_id=al.structure_id and r.columnstyle_id=12
	join V_Value c on c.parent_id=al.structure_id and c.columnstyle_id=13
	where al.actiontype_id=8 and al.active;
create view V_VialsSample as
	select al.structure_id as sample_id, vp.plate_id, vp.vial_id, vp.row, vp.col, rt.parent_id as root_id
	from USE_ActionLog al
	join V_VialPosition vp on vp.vial_id=al.parent_id
	left join USE_ActionLog rt on rt.structure_id=vp.vial_id and rt.actiontype_id=34 and rt.active
	where al.actiontype_id=9 and al.active;

-- Batches with their parent batch and the technician who made them.
create view V_Batch as
	select ba.batch_id, ba.batch, ba.cellline, ba.catalognumber, ba.qcrequired, ba.parent_id, ba.division_id, ba.action_id, ba.action_off_id,
		p.batch as pbatch, us.screenname as technician, us.user_id, to_char(an.actiondate, 'YYYY-MM-DD HH24:MI') as actiondate
	from FWA_Batch ba
	left join FWA_Batch p on p.batch_id=ba.parent_id
	join USE_Action an on an.action_id=ba.action_id
	join USE_User us on us.user_id=an.user_id;

-- The chain of containers (type-5 links) from a container up to its top container: leaf first, top last.
create function ContainerChain(id bigint) returns table(structure_id bigint, depth int) as $$
	with recursive path(structure_id, parent_id, depth) as (
		select al.structure_id, al.parent_id, 0 from USE_ActionLog al where al.structure_id=id and al.actiontype_id=5 and al.active
		union all
		select al.structure_id, al.parent_id, p.depth+1
		from path p
		join USE_Structure st on st.structure_id=p.structure_id
		join USE_ActionLog al on al.structure_id=p.parent_id and al.actiontype_id=5 and al.active
		where p.parent_id not in (st.division_id, -st.division_id)
	)
	select structure_id, depth from path
$$ language sql stable;
create function ContainerPathName(id bigint) returns table(structure_id bigint, name varchar) as $$
	select c.structure_id, v.value from ContainerChain(id) c
	left join V_Value v on v.parent_id=c.structure_id and v.columnstyle_id=11
	order by c.depth
$$ language sql stable;
create function ContainerPathId(id bigint) returns table(structure_id bigint) as $$
	select c.structure_id from ContainerChain(id) c order by c.depth desc
$$ language sql stable;

-- Barcode prefixes: the rows of structure 5 with their prefix, description, start, postfix and active flag ('1'/'0').
create view V_Prefixes as
	select st.structure_id as prefix_id, st.division_id, p.value as prefix, d.value as description, s.numerical as start,
		f.value as postfix, a.value as isactive
	from USE_Structure st
	left join V_Value p on p.parent_id=st.structure_id and p.columnstyle_id=16
	left join V_Value d on d.parent_id=st.structure_id and d.columnstyle_id=17
	left join V_Value s on s.parent_id=st.structure_id and s.columnstyle_id=18
	left join V_Value f on f.parent_id=st.structure_id and f.columnstyle_id=19
	left join V_Value a on a.parent_id=st.structure_id and a.columnstyle_id=20
	where st.parent_id=5 and st.active;

-- Containers: one row per active type-5 link, with its name (11), row and column (12, 13), the container type reached
-- through its style (7 then 6) and the number of its children. At the root the parent is the negative site id.
create view V_Nodes as
	select st.division_id as division, case when al.parent_id=st.division_id then -st.division_id else al.parent_id end as parent,
		al.structure_id as node, t.value as title, r.numerical as row, c.numerical as col,
		(select count(*) from USE_ActionLog ch where ch.parent_id=al.structure_id and ch.actiontype_id=5 and ch.active) as rows,
		al6.parent_id as style
	from USE_ActionLog al
	join USE_Structure st on st.structure_id=al.structure_id
	left join V_Value t on t.parent_id=al.structure_id and t.columnstyle_id=11
	left join V_Value r on r.parent_id=al.structure_id and r.columnstyle_id=12
	left join V_Value c on c.parent_id=al.structure_id and c.columnstyle_id=13
	left join USE_ActionLog al7 on al7.structure_id=al.structure_id and al7.actiontype_id=7 and al7.active
	left join USE_ActionLog al6 on al6.structure_id=al7.parent_id and al6.actiontype_id=6 and al6.active
	where al.actiontype_id=5 and al.active;

-- Cell culture: the values of each procedure on a passage, and the flasks each procedure made.
create view V_Cell as
	select c.cell_id, c.cellline_id, c.name as cellname, c.parent_id, c.division_id, a.user_id, coalesce(v.active, true) as active, a.action_id, a.actiontype_id,
		t.name as actionname, to_char(a.actiondate, 'YYYY-MM-DD') as actiondate, to_char(a.actiondate, 'HH24:MI:SS') as actiontime,
		us.screenname, v.actionname_id, v.actionvalue_id, v.value
	from CCT_Cell c
	join CCT_Action a on a.cell_id=c.cell_id
	join CCT_ActionType t on t.actiontype_id=a.actiontype_id
	join USE_User us on us.user_id=a.user_id
	left join CCT_ActionValue v on v.action_id=a.action_id;
create view V_Flasks as
	select a.action_id, fl.flask_id, fl.name as flaskname, fl.used_id, c.cell_id, c.cellline_id, c.name as cellname, t.name as actionname,
		to_char(a.actiondate, 'YYYY-MM-DD') as actiondate, to_char(a.actiondate, 'HH24:MI:SS') as actiontime, us.screenname,
		c.division_id, a.user_id
	from CCT_Flask fl
	join CCT_Action a on a.action_id=fl.action_id
	join CCT_Cell c on c.cell_id=a.cell_id
	join CCT_ActionType t on t.actiontype_id=a.actiontype_id
	join USE_User us on us.user_id=a.user_id;
-- The cell lines recorded in passages, each named by its first column above 15 (as getCellInfo names it).
create view V_CellLine as
	select distinct c.cellline_id, (select cv.value from USE_ActionLog al, USE_ColumnValue cv
		where al.actiontype_id=4 and al.active=true and al.structure_id=cv.columnvalue_id and al.parent_id=c.cellline_id and cv.columnstyle_id=(
			select min(cv1.columnstyle_id) from USE_ActionLog al1, USE_ColumnValue cv1
			where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and al1.parent_id=al.parent_id and cv1.columnstyle_id>15)) as name
	from CCT_Cell c;


-- Administration: views and reference rows.
-- Mail settings with the user and date that made and that closed each (closed ones included).
create view V_MailSettings as
	select ms.mailsettings_id, ms.structure_id, ms.type_id, us.screenname, to_char(an.actiondate, 'YYYY-MM-DD HH24:MI') as actiondate,
		uo.screenname as screenname_off, to_char(ao.actiondate, 'YYYY-MM-DD HH24:MI') as actiondate_off
	from USE_MailSettings ms
	join USE_Action an on an.action_id=ms.action_id
	join USE_User us on us.user_id=an.user_id
	left join USE_Action ao on ao.action_id=ms.action_off_id
	left join USE_User uo on uo.user_id=ao.user_id;
-- Levels of a user in an R&D project.
insert into RND_Level (level_id, name) values (1, 'Viewer'), (2, 'Editor'), (3, 'Manager');
select setval('rnd_level_level_id_seq', 3);


-- Sample types, columns, containers and freezers: views, functions and reference rows.
-- Container types (rows of table 2: cs 4 name, 5 holder, 6 active) and styles (rows of table 3: cs 7 name, 8 maxrow,
-- 9 maxcol, 10 active), one row per value; structure_id is the table, row_id the type or style.
create view V_Type as
	select st.parent_id as structure_id, st.structure_id as row_id, v.columnstyle_id, v.value
	from USE_Structure st join V_Value v on v.parent_id=st.structure_id
	where st.parent_id in (2, 3);
-- Containers as in V_Nodes, but with the parent as stored (the site's own id at the top).
create view V_Freezer_Navigate as
	select n.division, al.parent_id as parent, n.node, n.title, n.row, n.col, n.rows, n.style
	from V_Nodes n join USE_ActionLog al on al.structure_id=n.node and al.actiontype_id=5 and al.active;
-- A container's grid (maxrow, maxcol of its style) and whether its type holds vials.
create view V_ContainerValues as
	select al7.structure_id as id, cast(r.value as bigint) as maxrow, cast(c.value as bigint) as maxcol, h.value='1' as isholder
	from USE_ActionLog al7
	left join V_Value r on r.parent_id=al7.parent_id and r.columnstyle_id=8
	left join V_Value c on c.parent_id=al7.parent_id and c.columnstyle_id=9
	left join USE_ActionLog al6 on al6.structure_id=al7.parent_id and al6.actiontype_id=6 and al6.active
	left join V_Value h on h.parent_id=al6.parent_id and h.columnstyle_id=5
	where al7.actiontype_id=7 and al7.active;
-- The container and every container below it: the holder flag (5) of its type, its row (12) and column (13).
create function ContainerNodes(id bigint) returns table(structure_id bigint, parent_id bigint, columnstyle_id bigint, value varchar) as $$
	with recursive tree(structure_id, parent_id) as (
		select al.structure_id, al.parent_id from USE_ActionLog al where al.structure_id=id and al.actiontype_id=5 and al.active
		union all
		select al.structure_id, al.parent_id from tree t join USE_ActionLog al on al.parent_id=t.structure_id and al.actiontype_id=5 and al.active
	)
	select t.structure_id, t.parent_id, h.columnstyle_id, h.value from tree t
	join USE_ActionLog al7 on al7.structure_id=t.structure_id and al7.actiontype_id=7 and al7.active
	join USE_ActionLog al6 on al6.structure_id=al7.parent_id and al6.actiontype_id=6 and al6.active
	join V_Value h on h.parent_id=al6.parent_id and h.columnstyle_id=5
	union all
	select t.structure_id, t.parent_id, v.columnstyle_id, v.value from tree t
	join V_Value v on v.parent_id=t.structure_id and v.columnstyle_id in (12, 13)
	order by 1, 3
$$ language sql stable;
-- Flasks with the procedure that made them and the one that used them ('' while unused).
create view V_Flasks_History as
	select f.division_id, f.flask_id, f.flaskname, f.cellline_id, f.cellname, f.actionname, f.actiondate, f.actiontime, f.screenname,
		coalesce(t.name, '') as uactionname, coalesce(to_char(u.actiondate, 'YYYY-MM-DD'), '') as uactiondate,
		coalesce(to_char(u.actiondate, 'HH24:MI:SS'), '') as uactiontime, coalesce(us.screenname, '') as uscreenname
	from V_Flasks f
	left join CCT_Action u on u.action_id=f.used_id
	left join CCT_ActionType t on t.actiontype_id=u.actiontype_id
	left join USE_User us on us.user_id=u.user_id;
-- The site's first image: a new sample type is linked to it, and importing samples needs that link.
insert into USE_Image (action_id, division_id, name, type, content) values (1, 1, 'Default', 'image/png',
	decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==', 'base64'));


-- Batches, samples in boxes, rack imports and shipments: views and reference rows.


-- Reports, search, statistics, bookmarks, alerts, R&D projects and audit trails: views.
-- Samples for the search, box list and recent-vial reports: one row per sample of a sample type (group 12) with its
-- place (V_VialsSample), barcode (16), batch (type 21), cell line (batch or 32), type name, creator, documents of its
-- batch (29) and itself (30) and its open shipment (type 22). actiondate is text, as the reports compare it with text.
create view V_Reports as
	select st.structure_id as content_id, st.division_id, st.parent_id as type_id, vs.root_id, vs.plate_id, vs.vial_id, vs.row, vs.col,
		(select count(dt.document_id) from USE_ActionLog al, USE_Document dt where al.structure_id=al21.parent_id and al.actiontype_id=29 and al.parent_id=dt.document_id)
		+ (select count(dt.document_id) from USE_ActionLog al, USE_Document dt where al.structure_id=st.structure_id and al.actiontype_id=30 and al.parent_id=dt.document_id) as documents,
		bc.value as barcode, coalesce(ba.cellline, cl.value) as cellline, ba.catalognumber, ba.batch, ba.pbatch,
		(select cv.value from USE_ActionLog al2 join USE_ColumnValue cv on cv.columnvalue_id=al2.structure_id
			where al2.parent_id=st.parent_id and al2.actiontype_id=2 and al2.active and cv.columnstyle_id=1 limit 1) as content,
		us.screenname as technician, us.user_id, to_char(an.actiondate, 'YYYY-MM-DD HH24:MI') as actiondate, al22.parent_id as shipped_id
	from USE_Structure st
	join USE_StructureGroup sg on sg.structure_id=st.parent_id and sg.structuregroupname_id=12
	join USE_Action an on an.action_id=st.action_id
	join USE_User us on us.user_id=an.user_id
	left join V_VialsSample vs on vs.sample_id=st.structure_id
	left join V_Value bc on bc.parent_id=st.structure_id and bc.columnstyle_id=16
	left join USE_ActionLog al21 on al21.structure_id=st.structure_id and al21.actiontype_id=21 and al21.active
	left join V_Batch ba on ba.batch_id=al21.parent_id
	left join USE_ActionLog al32 on al32.parent_id=st.structure_id and al32.actiontype_id=32 and al32.active
	left join USE_ColumnValue cl on cl.columnvalue_id=al32.structure_id
	left join USE_ActionLog al22 on al22.structure_id=st.structure_id and al22.actiontype_id=22 and al22.active
	where st.structuretype_id=2;

-- Samples out of their boxes on a shipment (open type-22 links) with the shipment, its reason and who made it.
create view V_Shipping as
	select al.structure_id, sh.shipping_id, sh.name, sh.cdate, sh.description, sh.removal, sh.division_id, re.name as reason, us.screenname
	from USE_ActionLog al
	join FWA_Shipping sh on sh.shipping_id=al.parent_id
	join FWA_Reason re on re.reason_id=sh.reason_id
	join USE_Action an on an.action_id=sh.action_id
	join USE_User us on us.user_id=an.user_id
	where al.actiontype_id=22 and al.active;

-- Audit: every link of a structure (open or closed) with who made and closed it, joined to every value (type 4, open or
-- closed) of that structure with who set and replaced it. Dates are timestamps; the reports format them.
create view V_ValueHistory as
	select st.division_id, al.actiontype_id, al.parent_id, al.structure_id, al.active,
		al.action_id, an.actiondate, us.screenname, al.action_off_id, oan.actiondate as actiondate_off, ous.screenname as screenname_off,
		cv.columnstyle_id, cv.value, vl.active as vactive, vl.action_id as vaction_id, van.actiondate as vactiondate, vus.screenname as vscreenname,
		vl.action_off_id as vaction_off_id, voan.actiondate as vactiondate_off, vous.screenname as vscreenname_off
	from USE_ActionLog al
	join USE_Structure st on st.structure_id=al.structure_id
	join USE_Action an on an.action_id=al.action_id
	join USE_User us on us.user_id=an.user_id
	left join USE_Action oan on oan.action_id=al.action_off_id
	left join USE_User ous on ous.user_id=oan.user_id
	join USE_ActionLog vl on vl.parent_id=al.structure_id and vl.actiontype_id=4
	join USE_ColumnValue cv on cv.columnvalue_id=vl.structure_id
	join USE_Action van on van.action_id=vl.action_id
	join USE_User vus on vus.user_id=van.user_id
	left join USE_Action voan on voan.action_id=vl.action_off_id
	left join USE_User vous on vous.user_id=voan.user_id;


-- The container tree: views and functions.
-- Values of a structure with the name of their column (1, through the type-3 link of the column style), system columns
-- unnamed; type_id is the structure's table.
create view V_Structure as
	select al.parent_id as structure_id, st.parent_id as type_id, cv.columnstyle_id as name_id, nm.value as name, cv.value, cs.pos_y
	from USE_ActionLog al
	join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id
	join USE_Structure st on st.structure_id=al.parent_id
	join USE_ColumnStyle cs on cs.columnstyle_id=cv.columnstyle_id
	left join (select al3.parent_id, cv3.value from USE_ActionLog al3 join USE_ColumnValue cv3 on cv3.columnvalue_id=al3.structure_id
		where al3.actiontype_id=3 and al3.active and cv3.columnstyle_id=1) nm on nm.parent_id=cv.columnstyle_id
	where al.actiontype_id=4 and al.active;
-- A sample's values (without 14 and 15) with its sample type (content), its batch (type 21), the cell line of the batch or
-- of the sample (type 32), and who made the sample and when.
create view V_BatchSample as
	select st.structure_id as content_id, st.parent_id as type_id, tn.value as content, vb.batch, coalesce(vb.cellline, cl.value) as cellline,
		vb.catalognumber, vb.qcrequired, vb.pbatch, us.screenname as technician, to_char(an.actiondate, 'YYYY-MM-DD HH24:MI') as actiondate,
		vs.name_id, vs.name, vs.value, vs.pos_y
	from V_Structure vs
	join USE_Structure st on st.structure_id=vs.structure_id
	join USE_Action an on an.action_id=st.action_id
	join USE_User us on us.user_id=an.user_id
	left join (select al2.parent_id, cv2.value from USE_ActionLog al2 join USE_ColumnValue cv2 on cv2.columnvalue_id=al2.structure_id
		where al2.actiontype_id=2 and al2.active and cv2.columnstyle_id=1) tn on tn.parent_id=st.parent_id
	left join USE_ActionLog al21 on al21.structure_id=st.structure_id and al21.actiontype_id=21 and al21.active
	left join V_Batch vb on vb.batch_id=al21.parent_id
	left join (select al32.parent_id, cv32.value from USE_ActionLog al32 join USE_ColumnValue cv32 on cv32.columnvalue_id=al32.structure_id
		where al32.actiontype_id=32 and al32.active) cl on cl.parent_id=st.structure_id
	where vs.name_id not in (14, 15);
-- The same for a sample in a vial location (type 9).
create view V_VialsBatchSample as
	select bs.*, al9.parent_id as vial_id
	from V_BatchSample bs
	join USE_ActionLog al9 on al9.structure_id=bs.content_id and al9.actiontype_id=9 and al9.active;
-- The same with the sample's shipment (type 22), its reason and who made it.
create view V_BatchSampleShipping as
	select bs.*, sh.name as shipping, sh.description, sh.cdate as shipped, sh.removal, re.name as reason, su.screenname as shippedby
	from V_BatchSample bs
	left join USE_ActionLog al22 on al22.structure_id=bs.content_id and al22.actiontype_id=22 and al22.active
	left join FWA_Shipping sh on sh.shipping_id=al22.parent_id
	left join FWA_Reason re on re.reason_id=sh.reason_id
	left join USE_Action sa on sa.action_id=sh.action_id
	left join USE_User su on su.user_id=sa.user_id;


-- Sample module and requests: views and functions.
-- Batch lineage through FWA_Batch.parent_id (0 or null ends it): a batch with its ancestors, top first, and a batch
-- with all its descendants, itself first. A parent chain that closes a loop is followed once round.
create function BatchPathId(id bigint) returns table(structure_id bigint, parent_id bigint, name varchar) as $$
	with recursive path(structure_id, parent_id, name, depth) as (
		select ba.batch_id, ba.parent_id, ba.batch, 0 from FWA_Batch ba where ba.batch_id=id
		union all
		select ba.batch_id, ba.parent_id, ba.batch, p.depth+1 from path p join FWA_Batch ba on ba.batch_id=p.parent_id
	) cycle structure_id set looped using visited
	select structure_id, parent_id, name from path where not looped order by depth desc
$$ language sql stable;
create function BatchTreeId(id bigint) returns table(structure_id bigint, parent_id bigint, name varchar) as $$
	with recursive tree(structure_id, parent_id, name, depth) as (
		select ba.batch_id, ba.parent_id, ba.batch, 0 from FWA_Batch ba where ba.batch_id=id
		union all
		select ba.batch_id, ba.parent_id, ba.batch, t.depth+1 from tree t join FWA_Batch ba on ba.parent_id=t.structure_id
	) cycle structure_id set looped using visited
	select structure_id, parent_id, name from tree where not looped order by depth, structure_id
$$ language sql stable;


-- Mail settings: reference rows.


-- Cell culture: views and reference rows.
-- Procedure types with their parameter names (the procedure menu).
create view V_Action as
	select t.actiontype_id as type_id, t.name as typename, n.actionname_id as name_id, n.name
	from CCT_ActionType t join CCT_ActionName n on n.actiontype_id=t.actiontype_id
	where t.active and n.active;
-- Procedures on passages, with their date and time as text and as values to order by.
create view V_Activity as
	select a.action_id, c.cell_id, c.cellline_id, t.name as actionname, c.name as cellname,
		to_char(a.actiondate, 'YYYY-MM-DD') as actiondate, to_char(a.actiondate, 'HH24:MI:SS') as actiontime,
		cast(a.actiondate as date) as date, cast(a.actiondate as time) as time, c.division_id, a.user_id
	from CCT_Action a
	join CCT_Cell c on c.cell_id=a.cell_id
	join CCT_ActionType t on t.actiontype_id=a.actiontype_id;
-- A flask's history: the procedure that made it and the one that used it.
create view V_History as
	select fl.flask_id, t.name as actionname, to_char(a.actiondate, 'YYYY-MM-DD') as actiondate,
		to_char(a.actiondate, 'HH24:MI:SS') as actiontime, us.screenname
	from CCT_Flask fl
	join CCT_Action a on a.action_id=fl.action_id or a.action_id=fl.used_id
	join CCT_ActionType t on t.actiontype_id=a.actiontype_id
	join USE_User us on us.user_id=a.user_id;
-- The passage an alert was last linked to by a procedure (type-17 links: alert -> procedure).
create view V_LinkedCell as
	select distinct on (al.structure_id) al.structure_id, c.cell_id, c.cellline_id, c.name as cellname
	from USE_ActionLog al
	join CCT_Action a on a.action_id=al.parent_id
	join CCT_Cell c on c.cell_id=a.cell_id
	where al.actiontype_id=17 and al.active
	order by al.structure_id, al.actionlog_id desc;
-- Containers by their name, for the search.
create view V_Node_Values as
	select division, node, title from V_Nodes;
-- Every value ever linked to a structure (active or not), with who linked it and when.
create view V_Container_History as
	select al.parent_id as id, al.actiontype_id as action, cv.columnstyle_id as style, cv.columnvalue_id as value_id, cv.value,
		to_char(an.actiondate, 'YYYY-MM-DD') as actiondate, to_char(an.actiondate, 'HH24:MI:SS') as actiontime, us.screenname
	from USE_ActionLog al
	join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id
	join USE_Action an on an.action_id=al.action_id
	join USE_User us on us.user_id=an.user_id;
-- Every parent (type-20 link, active or not) a container type has had, by the parent type's name (4).
create view V_Type_Parent_History as
	select al.structure_id as id, al.actionlog_id as value_id, coalesce(v.value, '') as value,
		to_char(an.actiondate, 'YYYY-MM-DD') as actiondate, to_char(an.actiondate, 'HH24:MI:SS') as actiontime, us.screenname
	from USE_ActionLog al
	left join V_Value v on v.parent_id=al.parent_id and v.columnstyle_id=4
	join USE_Action an on an.action_id=al.action_id
	join USE_User us on us.user_id=an.user_id
	where al.actiontype_id=20;
-- Modules (shown to administrators) and the cell-culture menus.
insert into USE_Module (module_id, name, position) values (1, 'Samples', 1), (2, 'Cell culture', 2), (3, 'Chemicals', 3), (4, 'Requests', 4);
select setval('use_module_module_id_seq', 4);
insert into USE_Menu (menu_id, module_id, name, position) values
	(1, 2, 'Thaw', 1), (2, 2, 'Split', 2), (3, 2, 'Procedures', 3), (4, 2, 'Cell report', 4), (5, 2, 'Calendar', 5),
	(6, 2, 'Gantt chart', 6), (7, 2, 'Incubators', 7);
select setval('use_menu_menu_id_seq', 7);


-- Chemical assays: views and reference rows.
