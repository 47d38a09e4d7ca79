/*
 * Backs a tree-based browser of storage structures such as containers, boxes, vials and batches.
 * Each public method that returns SUCCESS is an action entry point: it reads public request fields
 * such as id, title, style, ref, sort and box_id, queries structureService, and fills a public
 * result field (found, treeTypes, jstree, response, tree, container or content) for the view to
 * render. Navigation and search actions produce jsTree nodes or "#node_<id>" selectors, edit
 * actions delegate to the service and set response status 1 on success, and content actions
 * flatten column/value rows into a Content. Visited state (last box, selected vial, shipped vial)
 * is kept through Base setters, and setVials reads the selected vial once and then clears it. Most
 * actions catch failures and still return SUCCESS, so the caller sees a failure only as an empty
 * result or an unset status.
 */
package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.jsTree.Attribute;
import com.talnoro.jsTree.Node;
import com.talnoro.jsTree.Response;
import com.talnoro.jsTree.TreeImage;
import com.talnoro.jsTree.TreeType;
import com.talnoro.jsTree.TreeTypes;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.ColumnValue;
import com.talnoro.use.mapping.container.Content;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.Vial;
import com.talnoro.use.model.ActionLog;
import com.opensymphony.xwork2.Action;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the xwork2 Action contract so execute and the other public String methods can be
 * mapped as action methods. Public fields serve both as bound request inputs and as serialized
 * outputs.
 */
public class TreeStructure extends Base implements Action {

	/**
	 * Node id as sent by the tree. Most actions parse it with Long.valueOf, so a non-numeric value
	 * throws. In navigateNode and createNode, "0" stands for the root and is mapped to the negated
	 * research id.
	 */
	public String id;
	/**
	 * Selectors of the form "#node_<id>" that the client uses to open or highlight tree nodes.
	 */
	public List<String> found;
	/**
	 * Input box for setVisitedBox and openBox. Output of setVisited and setVisitedSample, which
	 * set it to 0 when their lookup fails.
	 */
	public Long box_id;

	/**
	 * Default action does nothing beyond reporting success.
	 */
	public String execute() {
		return SUCCESS;
	}

	/**
	 * Runs the ContainerPathId procedure for the stored last visited id and turns each returned
	 * structure_id into a selector, in procedure order. A failure leaves found holding whatever
	 * rows were read before it.
	 */
	public String lastVisited() {
		found = new ArrayList<String>();
		try {
			ResultSet rs = structureService.procedure("ContainerPathId",
					getLastVisited());
			if (rs != null) {
				while (rs.next()) {
					found.add("#node_" + rs.getLong("structure_id"));
				}
			}
		} catch (Exception e) {
		}
		return SUCCESS;
	}

	public String setVisited() {
		try {
			// The parent of the active action-type-8 entry for structure_id is used as the box. If
			// this lookup throws, the catch sets box_id to 0 and neither visited setter runs.
			box_id = structureService
					.getValue("select parent_id from USE_ActionLog where structure_id="
							+ structure_id
							+ " and actiontype_id=8 and active=true").longValue();
			setLastVisited(box_id);
			// The requested structure itself becomes the selected vial inside the box just
			// recorded.
			setSelectedVial(structure_id);
		} catch (Exception e) {
			box_id = 0l;
		}
		return SUCCESS;
	}

	/**
	 * Records the box given in box_id and clears any selected vial, so the box opens with nothing
	 * highlighted.
	 */
	public String setVisitedBox() {
		try {
			setLastVisited(box_id);
			setSelectedVial(null);
		} catch (Exception e) {
			box_id = 0l;
		}
		return SUCCESS;
	}

	public String setVisitedSample() {
		try {
			// Chains the sample's active type-9 entry to the active type-8 entry of its parent.
			// The al8 row's parent is the box and its structure is the vial.
			ActionLog actionLog = structureService
					.find("select al8 from ActionLog al8,ActionLog al9 where al9.structure_id="
							+ structure_id
							+ " and al9.actiontype_id=9 and al9.active=true and al9.parent_id=al8.structure_id and al8.actiontype_id=8 and al8.active=true");
			box_id = actionLog.getParent_id();
			Long vial_id = actionLog.getStructure_id();
			setLastVisited(box_id);
			setSelectedVial(vial_id);
			// A sample found in a box is not marked as shipped, so any earlier shipped marker is
			// cleared.
			setShippedVial(null);
		} catch (Exception e) {
			// Any failure to locate the chain, including no matching entry, is treated as the
			// sample having no placement: it is recorded as the shipped vial and box_id falls back
			// to 0.
			setShippedVial(structure_id);
			box_id = 0l;
		}
		return SUCCESS;
	}

	/**
	 * Unlike the setVisited variants, this action has no try/catch, so a failure in the setters
	 * propagates out of the action.
	 */
	public String openBox() {
		setLastVisited(box_id);
		setSelectedVial(null);
		setShippedVial(null);
		return SUCCESS;
	}
	
	/**
	 * jsTree type definitions built by treeTypes(), which are read back as the tree's type rules.
	 */
	public TreeTypes treeTypes;

	/**
	 * Builds one type "style_<row_id>" per style row. The type's valid children are the styles
	 * whose type-20 parent equals that row, and styles with no such parent become the top-level
	 * valid children. Example: rows (10,0), (11,10), (12,10) give top level [style_10], style_10
	 * children [style_11, style_12], and style_11 and style_12 get ["none"].
	 */
	public String treeTypes() {
		treeTypes = new TreeTypes();
		treeTypes.setValid_children(new LinkedList<String>());
		treeTypes.setTypes(new LinkedList<TreeType>());
		List<Long> row_ids = new LinkedList<Long>();
		// Maps a parent style id to the child type names. The coalesce in the query makes 0 the
		// key for styles without a type-20 parent.
		Map<Long,List<String>> parents = new TreeMap<Long,List<String>>();
		// style values for STRUCTURE
		ResultSet rs = structureService
				.query("select distinct al4.parent_id as row_id, coalesce(al20.parent_id,0) as parent_id from USE_ActionLog al4 left join USE_ActionLog al20 on al4.parent_id=al20.structure_id and al20.actiontype_id=20 and al20.active=true,USE_ColumnValue cv,USE_Structure st where al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and al4.parent_id=st.structure_id and st.division_id="
						+ getResearchId()
						+ " and "
						+ "st.parent_id=2 "
						+ "order by al4.parent_id");
		// Without a result set the types object is returned with both lists empty.
		if (rs == null)
			return SUCCESS;
		try {
			while (rs.next()) {
				Long row_id = rs.getLong("row_id");
				Long parent_id = rs.getLong("parent_id");
				if (parent_id == 0) {
					treeTypes.getValid_children().add("style_" + row_id);
				}
				row_ids.add(row_id);
				List<String> tmp = parents.get(parent_id);
				if (tmp == null) {
					tmp = new LinkedList<String>();
					parents.put(parent_id, tmp);
				}
				tmp.add("style_" + row_id);
			}
		} catch (Exception e) {
			// A read failure keeps the rows gathered so far, and the loop below still builds types
			// for them.
			e.printStackTrace();
		}
		// create css style for STRUCTURES
		for (Long type_id : row_ids) {
			TreeType treeType = new TreeType();
			treeType.setType_id("style_" + type_id);
			treeType.setIcon(new TreeImage("css/jstree/tree/shelf.png"));
			List<String> tmp = parents.get(type_id);
			// jsTree treats a valid_children list of "none" as a leaf type, so styles that no
			// other style names as parent cannot hold children.
			if (tmp == null) {
				List<String> none = new LinkedList<String>();
				none.add("none");
				treeType.setValid_children(none);
			} else
				treeType.setValid_children(tmp);
			treeTypes.getTypes().add(treeType);
		}
		return SUCCESS;
	}

	public List<Node> jstree;

	/**
	 * Lists the direct children of the numeric level in id, ordered by the numeric row and column
	 * values (column styles 12 and 13). The title comes from column style 11. At the research-id
	 * level, structures that the current user has an open action-type-43 entry for (action_off_id
	 * null) are left out.
	 */
	public String navigateFreezer() {
		jstree = new ArrayList<Node>();
		Long level = Long.valueOf(id);
		ResultSet rs = structureService
				.query("select al5.parent_id as parent,al6.parent_id as type,al5.structure_id as node,vv1.value as title,vv2.numerical as rw,vv3.numerical as col,(select count(*) from USE_ActionLog al where al5.structure_id=al.parent_id and al.actiontype_id=5 and al.active=true) as rows from USE_ActionLog al5,USE_ActionLog al7,USE_ActionLog al6,V_Value vv1,V_Value vv2,V_Value vv3 where "
						+ (level.equals(this.getResearchId()) ? "al5.structure_id not in"
								+ " (select al43.structure_id from USE_ActionLog al43 where al43.parent_id="
								+ getUser().getUser_id()
								+ " and "
								+ "al43.structure_id=al5.structure_id and al43.actiontype_id=43 and al43.action_off_id is null) and "
								: "")
						+ "al5.parent_id="
						+ level
						+ " and al5.actiontype_id=5 and al5.active=true and "
						+ "al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true and al7.parent_id=al6.structure_id and al6.actiontype_id=6 and al6.active=true and "
						+ "al5.structure_id=vv1.parent_id and vv1.columnstyle_id=11 and "
						+ "al5.structure_id=vv2.parent_id and vv2.columnstyle_id=12 and "
						+ "al5.structure_id=vv3.parent_id and vv3.columnstyle_id=13 "
						+ "order by vv2.numerical,vv3.numerical");
		if (rs == null)
			return SUCCESS;
		try {
			while (rs.next()) {
				Node node = new Node();
				node.setData(rs.getString("title"));
				// A node with at least one active type-5 child is marked closed, so jsTree shows
				// it as expandable and fetches its children on demand.
				if (rs.getLong("rows") > 0)
					node.setState("closed");
				// The "node_" id and the "style_" class match the selector format of found and the
				// type names produced by treeTypes.
				node.setAttr(new Attribute("node_" + rs.getLong("node"),
						"style_" + rs.getString("type")));
				jstree.add(node);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Same node shape as navigateFreezer, but read from the V_Nodes view filtered by division and
	 * parent and ordered by row, then col.
	 */
	public String navigateNode() {
		jstree = new ArrayList<Node>();
		// only numeric ids go into the query
		Long parent;
		try {
			// Id "0" is the root, stored under the negated research id. This is the same mapping
			// createNode uses when adding at the top level.
			parent = id.equals("0") ? -this.getResearchId() : Long.valueOf(id);
		} catch (NumberFormatException e) {
			// A non-numeric id yields an empty node list without running any query.
			return SUCCESS;
		}
		ResultSet rs = structureService
				.query("select * from V_Nodes where division="
						+ this.getResearchId() + " and parent="
						+ parent
						+ " order by row,col");
		if (rs == null)
			return SUCCESS;
		try {
			while (rs.next()) {
				Node node = new Node();
				node.setData(rs.getString("title"));
				if (rs.getLong("rows") > 0)
					node.setState("closed");
				node.setAttr(new Attribute("node_" + rs.getLong("node"),
						"style_" + rs.getString("style")));
				jstree.add(node);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Expands every search match into the full path from the ContainerPathId procedure, so the
	 * client can open every ancestor. When paths share ancestors the same selector appears more
	 * than once.
	 */
	public String searchNode() {
		found = new ArrayList<String>();
		ResultSet rs = structureService.search(title, 5L);
		if (rs == null)
			return SUCCESS;
		// All matching ids are read first because rs is reassigned to each procedure result inside
		// the second loop.
		List<Long> ids = new ArrayList<Long>();
		try {
			while (rs.next()) {
				ids.add(rs.getLong("id"));
			}
			for (Long id : ids) {
				rs = structureService.procedure("ContainerPathId", id);
				if (rs != null) {
					while (rs.next()) {
						found.add("#node_" + rs.getLong("structure_id"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Same search as searchNode, but returns only the matched ids without their ancestor paths.
	 */
	public String checkNodeValue() {
		found = new ArrayList<String>();
		ResultSet rs = structureService.search(title, 5L);
		if (rs == null)
			return SUCCESS;
		try {
			while (rs.next()) {
				found.add("#node_" + rs.getLong("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * An empty string means no extra type value. Otherwise createNode parses it as a long and
	 * passes it only to the cells overload of addContainer.
	 */
	public String postfix = "";
	public Long position;
	public String title;
	public String style;
	public Response response;
	/**
	 * Carries an error code back to the client. The service can also set it, which is why it is
	 * created before the add call.
	 */
	public UploadInfo uploadInfo;

	/**
	 * Adds a container under id. If makeLocations collects no "locat_add_" cells, the
	 * single-position overload is used with position and 0. Otherwise the cell list and the parsed
	 * postfix are passed. Status 1 and the new id are set only when addContainer returns normally.
	 */
	public String createNode() {
		uploadInfo = new UploadInfo();
		Long tp = null;
		if (!postfix.equals(""))
			tp = Long.valueOf(postfix);
		List<NameValue> cells = new ArrayList<NameValue>();
		makeLocations(cells, "locat_add_");
		response = new Response();
		try {
			Long parent_id = Long.valueOf(id);
			if (parent_id == 0)
				parent_id = -this.getResearchId();
			if (cells.size() == 0) {
				response.setId(structureService.addContainer(
						this.getResearchId(), parent_id, Long.valueOf(style),
						title, position, 0l, getUser(), uploadInfo));
			} else
				response.setId(structureService.addContainer(
						this.getResearchId(), parent_id,
						Long.valueOf(style), title, cells, tp, getUser(),
						uploadInfo));
			response.setStatus(1);
		} catch (RuntimeException e) {
			// A RuntimeException keeps a code that the service already wrote into uploadInfo and
			// uses the exception message only when the code is still empty. Other exceptions
			// always overwrite the code.
			if (uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}

	/**
	 * Status stays at the Response default unless the service call returns, so the client tells
	 * success from failure by the status.
	 */
	public String removeContainer() {
		response = new Response();
		try {
			structureService.removeContainer(Long.valueOf(id), getUser());
			response.setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Same contract as removeContainer, but delegates to removeNode.
	 */
	public String removeNode() {
		response = new Response();
		try {
			structureService.removeNode(Long.valueOf(id), getUser());
			response.setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public String renameNode() {
		response = new Response();
		try {
			// Reads the stored value of column style 11 for the node, the style that config maps
			// to the element name.
			String tmp = structureService.getValue(Long.valueOf(id),
					11l);
			// The rename is called only when the title actually changes. An unchanged title still
			// reports status 1.
			if (!tmp.equals(title))
				structureService.renameContainer(Long.valueOf(id), title,
						getUser());
			response.setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public Long copy;
	public Long ref;
	/**
	 * Underscore-separated string that is split into the String array passed to the move calls.
	 */
	public String sort;

	/**
	 * Moves structure id relative to ref. The root containers of both ref and the moved structure
	 * are resolved before the move and passed in, so both are looked up from the tree as it was
	 * before the change.
	 */
	public String moveContainer() {
		response = new Response();
		try {
			Long structure_id = Long.valueOf(id);
			structureService.moveContainer(ref, structure_id,
					sort.split("_"),
					structureService.rootContainer(ref),
					structureService.rootContainer(structure_id), getUser());
			response.setId(structure_id);
			response.setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Same as moveContainer, but without the root lookups.
	 */
	public String moveNode() {
		response = new Response();
		try {
			structureService.moveNode(ref, Long.valueOf(id),
					sort.split("_"), getUser());
			response.setId(Long.valueOf(id));
			response.setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Defaults to 0 and is an input for setVisited, setVisitedSample and config.
	 */
	public Long structure_id = 0l;
	public List<Element> tree;

	/**
	 * Loads the structure structure_id and its direct children with their column values (styles 4
	 * to 15), then links them into a tree. Example: rows for id 5 (parent 2) and id 7 (parent 5),
	 * with structure_id 5, put 5 in tree and 7 in 5's children.
	 */
	public String config() {
		tree = new ArrayList<Element>();
		Map<Long, Element> map = new TreeMap<Long, Element>();
		ResultSet rs = structureService
				.query("select al5.parent_id as parent_id,al7.structure_id as structure_id,cv.columnstyle_id as columnstyle_id,cv.value as value from USE_ActionLog al5,USE_ActionLog al7,USE_ActionLog al6,USE_ActionLog al,USE_ColumnValue cv where"
						+ " (al5.parent_id="
						+ structure_id
						+ " or al5.structure_id="
						+ structure_id
						+ ") and al5.actiontype_id=5 and al5.active=true and al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true and "
						+ "al7.parent_id=al6.structure_id and al6.actiontype_id=6 and al6.active=true"
						+ " and ( al7.parent_id=al.parent_id or al7.structure_id=al.parent_id or al6.parent_id=al.parent_id) and "
						+ "al.active=true and al.actiontype_id=4 and al.structure_id=cv.columnvalue_id and cv.columnstyle_id between 4 and 15 "
						+ "order by al5.parent_id,al7.structure_id,cv.columnstyle_id");
		if (rs != null) {
			try {
				Element element = null;
				Long save_id = 0L;
				while (rs.next()) {
					Long id = rs.getLong("structure_id");
					Long columnstyle_id = rs.getLong("columnstyle_id");
					// Rows are ordered by parent, structure and column style, so all values of one
					// structure arrive together and a new Element starts each time the id changes.
					if (!save_id.equals(id)) {
						save_id = id;
						element = new Element();
						element.setId(id);
						element.setParent_id(rs.getLong("parent_id"));
						if (map.get(id) == null)
							map.put(id, element);
						else
							System.out.println("Error: multiple " + id);
					}
					// Each column style id fills one Element property. Styles the chain does not
					// list are ignored.
					if (columnstyle_id == 4l)
						element.setType(rs.getString("value"));
					else if (columnstyle_id == 5l)
						element.setIsholder(rs.getBoolean("value"));
					else if (columnstyle_id == 7l)
						element.setStyle(rs.getString("value"));
					else if (columnstyle_id == 8l)
						element.setMaxrow(rs.getLong("value"));
					else if (columnstyle_id == 9l)
						element.setMaxcol(rs.getLong("value"));
					else if (columnstyle_id == 11l)
						element.setName(rs.getString("value"));
					else if (columnstyle_id == 12l)
						element.setRow(rs.getLong("value"));
					else if (columnstyle_id == 13l)
						element.setCol(rs.getLong("value"));
					else if (columnstyle_id == 6l)
						element.setTactive(rs.getBoolean("value"));
					else if (columnstyle_id == 10l)
						element.setSactive(rs.getBoolean("value"));
					else if (columnstyle_id == 15l)
						element.setEactive(rs.getBoolean("value"));
					else if (columnstyle_id == 14l)
						element.setIsprivate(rs.getLong("value"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// TreeMap iteration is in ascending id, so children are appended in id order, not row or
		// column order.
		for (Map.Entry<Long, Element> entry : map.entrySet()) {
			Element self = entry.getValue();
			Long id = self.getId();
			// The requested structure is the root. Its own parent is usually not loaded, so it
			// must be caught here before the parent lookup.
			if (id.equals(structure_id))
				tree.add(self);
			else if (self.getParent_id() != null) {
				Long parent_id = self.getParent_id();
				Element parent = map.get(parent_id);
				if (parent == null) {
					System.out.println("Error: no parent " + parent_id);
				} else {
					if (parent.getChildren() == null) {
						parent.setChildren(new ArrayList<Element>());
					}
					parent.getChildren().add(self);
				}
			}
		}
		return SUCCESS;
	}

	public Element container;

	/**
	 * Fills container with the vials of the box or plate in id. Each vial has one Content: a
	 * type-4 row sets content_id and a type-24 row sets image_id. Afterwards the stored selected
	 * vial is consumed and both last-visited records are written. container must already exist.
	 */
	private void setVials() {
		container.setSampleBoxPosition(getSampleBoxPosition());
		container.setVials(new ArrayList<Vial>());
		structureService.containerValues(container, Long.valueOf(id));
		ResultSet rs = structureService
				.query("select distinct al8.parent_id as plate_id,al9.parent_id as vial_id,vva.value as row,vvb.value as col,vvc.value as barcode,al.parent_id as parent_id,al.actiontype_id as actiontype_id from USE_ActionLog al8,USE_ActionLog al9,V_Value vva,V_Value vvb,V_Value vvc,USE_ActionLog al where al8.parent_id="
						+ Long.valueOf(id)
						+ " and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true and "
						+ "al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and "
						+ "al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and "
						+ "al9.structure_id=vvc.parent_id and vvc.columnstyle_id=16 and "
						+ "((al9.structure_id=al.parent_id and al.actiontype_id=4) or (al9.structure_id=al.structure_id and al.actiontype_id=24)) "
						+ "and al.active=true "
						+ "order by al9.parent_id");
		if (rs == null)
			return;
		Vial vial = null;
		Long svial_id = 0L;
		Content content = null;
		try {
			while (rs.next()) {
				Long vial_id = rs.getLong("vial_id");
				// Rows are ordered by vial id, so a change of vial_id starts a new Vial. Row,
				// column and barcode are taken from the first row of that vial.
				if (!svial_id.equals(vial_id)) {
					svial_id = vial_id;
					vial = new Vial();
					vial.setVial_id(vial_id);
					vial.setRow(rs.getLong("row"));
					vial.setCol(rs.getLong("col"));
					vial.setSamples(new ArrayList<Content>());
					content = new Content();
					vial.getSamples().add(content);
					content.setBarcode(rs.getString("barcode"));
					container.getVials().add(vial);
				}
				Long parent_id = rs.getLong("parent_id");
				Long actiontype_id = rs.getLong("actiontype_id");
				if (actiontype_id.equals(4L)) {
					content.setContent_id(parent_id);
				} else if (actiontype_id.equals(24L)) {
					content.setImage_id(parent_id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a read failure the method returns before the selection is consumed and before any
			// last-visited update.
			return;
		}
		// The selected vial is applied once and then cleared, so reopening the box later does not
		// highlight it again.
		Long tmp = getSelectedVial();
		if (tmp != null) {
			container.setSelected(tmp);
			setSelectedVial(null);
		}
		structureService.lastVisited(this.getResearchId(),
				this.getUser().getUser_id(), Long.valueOf(id));
		structureService.lastVisited(this.getResearchId(),
				this.getUser().getUser_id(), Long.valueOf(id), 2l);
	}

	/**
	 * Loads only the container's own values. It adds no vials and records no visit.
	 */
	public String containerValues() {
		container = new Element();
		container.setVials(new ArrayList<Vial>());
		structureService.containerValues(container, Long.valueOf(id));
		return SUCCESS;
	}

	public String vials() {
		container = new Element();
		setVials();
		return SUCCESS;
	}

	/**
	 * id is a sample. The selection is set before validation, so a failed check returns a
	 * container holding only the selected sample.
	 */
	public String plate() {
		Long sample_id = Long.valueOf(id);
		container = new Element();
		container.setSelected(sample_id);
		if (!structureService.validateSampleLocation(sample_id, getUser()
				.getUser_id()))
			return SUCCESS;
		// Finds the plate by chaining the sample's type-9 entry to the vial's type-8 entry, whose
		// parent is the plate.
		Long plate_id = structureService
				.find("select al8.parent_id from ActionLog al9,ActionLog al8 where al9.structure_id="
						+ Long.valueOf(id)
						+ " and al9.actiontype_id=9 and al9.active=true and al9.parent_id=al8.structure_id and al8.actiontype_id=8 and al8.active=true");
		// setVials reads this.id, so it is redirected to the plate. setVials may replace the
		// selection with a stored selected vial.
		this.id = plate_id.toString();
		setVials();
		return SUCCESS;
	}

	/**
	 * Reports the plate id as selected when validation passes and 0 when it fails.
	 */
	public String validatePlateLocation() {
		Long plate_id = Long.valueOf(id);
		container = new Element();
		container.setSelected(plate_id);
		if (!structureService.validatePlateLocation(plate_id, getUser()
				.getUser_id()))
			container.setSelected(0L);
		return SUCCESS;
	}

	public Content content;

	/**
	 * Lists the column values of the content in id. Each column's display name comes from the
	 * type-3 entry of its column style (column style 1). content_id is taken from the first row,
	 * and with no rows, rows stays null.
	 */
	public String sampleValues() {
		content = new Content();
		ResultSet rs = structureService
				.query("select al4.parent_id as structure_id,cv3.columnstyle_id as columnstyle_id,cv4.value as name,cv3.value as value from USE_ActionLog al4, USE_ColumnValue cv3,USE_ActionLog al3, USE_ColumnValue cv4 where al4.parent_id="
						+ Long.valueOf(id)
						+ " and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv3.columnvalue_id and "
						+ "cv3.columnstyle_id=al3.parent_id and al3.actiontype_id=3 and al3.active=true and al3.structure_id=cv4.columnvalue_id and cv4.columnstyle_id=1 "
						+ "order by cv3.columnstyle_id");
		if (rs == null)
			return SUCCESS;
		boolean hasRows = false;
		try {
			while (rs.next()) {
				if (!hasRows) {
					content.setContent_id(rs.getLong("structure_id"));
					content.setRows(new ArrayList<ColumnValue>());
					hasRows = true;
				}
				ColumnValue column = new ColumnValue();
				column.setName_id(rs.getLong("columnstyle_id"));
				column.setName(rs.getString("name"));
				column.setValue(rs.getString("value"));
				content.getRows().add(column);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Shared reader for the sample views. The first row fills the header fields and every row adds
	 * one ColumnValue. vial decides whether vial_id is read, because the V_BatchSample query has
	 * no vial column. content is replaced on every call, so a fallback call leaves no trace of the
	 * first.
	 */
	private boolean sample(String sql, boolean vial) {
		boolean hasRows = false;
		content = new Content();
		ResultSet rs = structureService.query(sql);
		if (rs == null)
			return hasRows;
		try {
			while (rs.next()) {
				if (!hasRows) {
					content.setBatch(rs.getString("batch"));
					content.setCellline(rs.getString("cellline"));
					content.setCatalognumber(rs.getString("catalognumber"));
					content.setPbatch(rs.getString("pbatch"));
					if (vial)
						content.setVial_id(rs.getLong("vial_id"));
					content.setContent_id(rs.getLong("content_id"));
					content.setType_id(rs.getLong("type_id"));
					content.setContent(rs.getString("content"));
					content.setTechnician(rs.getString("technician"));
					content.setActiondate(rs.getString("actiondate"));
					content.setRows(new ArrayList<ColumnValue>());
					hasRows = true;
				}
				ColumnValue column = new ColumnValue();
				column.setName_id(rs.getLong("name_id"));
				column.setName(rs.getString("name"));
				column.setValue(rs.getString("value"));
				content.getRows().add(column);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasRows;
	}

	/**
	 * Rows with name_id 14 or 15 still set the header but are left out of the row list.
	 */
	public String structureContent() {
		content = new Content();
		ResultSet rs = structureService
				.query("select * from V_Structure where structure_id="
						+ Long.valueOf(id) + " order by pos_y");
		if (rs == null)
			return SUCCESS;
		try {
			boolean hasRows = false;
			while (rs.next()) {
				if (!hasRows) {
					content.setContent_id(rs.getLong("structure_id"));
					content.setType_id(rs.getLong("type_id"));
					content.setRows(new ArrayList<ColumnValue>());
					hasRows = true;
				}
				long name_id = rs.getLong("name_id");
				if (name_id != 14 && name_id != 15) {
					ColumnValue column = new ColumnValue();
					column.setName_id(name_id);
					column.setName(rs.getString("name"));
					column.setValue(rs.getString("value"));
					content.getRows().add(column);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Tries the vial view first and falls back to the batch view only when it returns no rows, so
	 * a sample not in a vial is still shown.
	 */
	public String sampleContent() {
		Long sample_id = Long.valueOf(id);
		if (!sample(
				"select * from V_VialsBatchSample where content_id="
						+ sample_id + " order by name_id", true)) {
			sample("select * from V_BatchSample where content_id=" + sample_id
					+ " order by name_id", false);
		}
		return SUCCESS;
	}
	
	/**
	 * A content_id of 0 tells the client that the user failed the location check. In that case no
	 * sample data is loaded.
	 */
	public String editSampleContent(){
		if (!structureService.validateSampleLocation(Long.valueOf(id), getUser().getUser_id())) {
			content = new Content();
			content.setContent_id(0l);
			return SUCCESS;
		}
		sampleContent();
		return SUCCESS;
	}

	/**
	 * Only the validation result is returned: content_id 0 on failure, and otherwise an empty
	 * Content.
	 */
	public String validateBatchLocation() {
		content = new Content();
		if (!structureService.validateBatchLocation(Long.valueOf(id), getUser()
				.getUser_id())) {
			content.setContent_id(0L);
			return SUCCESS;
		}
		return SUCCESS;
	}

	/**
	 * id is a vial here. Besides loading its sample, this records the vial as visited with level
	 * argument 3.
	 */
	public String sampleInfo() {
		sample("select * from V_VialsBatchSample where vial_id=" +
		Long.valueOf(id)+ " order by pos_y", true);
		structureService.lastVisited(this.getResearchId(),
				this.getUser().getUser_id(), Long.valueOf(id), 3l);
		return SUCCESS;
	}

	/**
	 * Lighter variant for hover text. It takes the header from the first row, then scans for the
	 * name_id 16 row and uses its value as the barcode, stopping at the first one. Without such a
	 * row the barcode stays unset.
	 */
	public String sampleHover() {
		boolean hasRows = false;
		content = new Content();
		ResultSet rs = structureService
				.query("select * from V_VialsBatchSample where vial_id="
						+ Long.valueOf(id) + " order by pos_y");
		if (rs != null) {
			try {
				while (rs.next()) {
					if (!hasRows) {
						content.setBatch(rs.getString("batch"));
						content.setCellline(rs.getString("cellline"));
						content.setCatalognumber(rs
								.getString("catalognumber"));
						content.setPbatch(rs.getString("pbatch"));
						content.setContent(rs.getString("content"));
						content.setTechnician(rs.getString("technician"));
						content.setActiondate(rs.getString("actiondate"));
						hasRows = true;
					}
					long name_id = rs.getLong("name_id");
					if (name_id == 16) {
						content.setBarcode(rs.getString("value"));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}

	/**
	 * id is a batch. The first active type-21 entry under it supplies the content id for
	 * sampleBatch. If that lookup throws, the saved batch id goes to emptyBatch, which shows only
	 * batch fields.
	 */
	public String batchContent() {
		Long tmp = Long.valueOf(id);
		try {
			id = structureService
					.getValue("select structure_id from USE_ActionLog where parent_id="
							+ Long.valueOf(id)
							+ " and actiontype_id=21 and active=true "
							+ "limit 1").toString();
			sampleBatch();
		} catch (Exception e) {
			emptyBatch(tmp);
		}
		return SUCCESS;
	}

	/**
	 * Fills only header fields from V_Batch and the batch's type-26 type, and leaves rows null. If
	 * several rows match, the last one wins.
	 */
	private void emptyBatch(Long id) {
		content = new Content();
		ResultSet rs = structureService
				.query("select vb.*,al26.structure_id as type_id from V_Batch vb,USE_ActionLog al26 where batch_id="
						+ id
						+ " and vb.batch_id=al26.parent_id and al26.actiontype_id=26 and al26.active=true");
		if (rs == null)
			return;
		try {
			while (rs.next()) {
				content.setBatch(rs.getString("batch"));
				content.setCellline(rs.getString("cellline"));
				content.setCatalognumber(rs.getString("catalognumber"));
				content.setPbatch(rs.getString("pbatch"));
				content.setType_id(rs.getLong("type_id"));
				content.setTechnician(rs.getString("technician"));
				content.setActiondate(rs.getString("actiondate"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same row layout as sample(), but also reads qcrequired and never reads vial_id.
	 */
	public String sampleBatch() {
		content = new Content();
		ResultSet rs = structureService
				.query("select * from V_BatchSample where content_id="
						+ Long.valueOf(id) + " order by name_id");
		if (rs == null)
			return SUCCESS;
		boolean hasRows = false;
		try {
			while (rs.next()) {
				if (!hasRows) {
					content.setBatch(rs.getString("batch"));
					content.setCellline(rs.getString("cellline"));
					content.setCatalognumber(rs.getString("catalognumber"));
					content.setQcrequired(rs.getBoolean("qcrequired"));
					content.setPbatch(rs.getString("pbatch"));
					content.setContent_id(rs.getLong("content_id"));
					content.setType_id(rs.getLong("type_id"));
					content.setContent(rs.getString("content"));
					content.setTechnician(rs.getString("technician"));
					content.setActiondate(rs.getString("actiondate"));
					content.setRows(new ArrayList<ColumnValue>());
					hasRows = true;
				}
				ColumnValue column = new ColumnValue();
				column.setName_id(rs.getLong("name_id"));
				column.setName(rs.getString("name"));
				column.setValue(rs.getString("value"));
				content.getRows().add(column);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Same layout as sampleBatch, but from the shipping view, and adds the shipping, shipped,
	 * removal, reason and shippedby fields.
	 */
	public String sampleBatchShipping() {
		content = new Content();
		ResultSet rs = structureService
				.query("select * from V_BatchSampleShipping where content_id="
						+ Long.valueOf(id) + " order by name_id");
		if (rs == null)
			return SUCCESS;
		boolean hasRows = false;
		try {
			while (rs.next()) {
				if (!hasRows) {
					content.setBatch(rs.getString("batch"));
					content.setCellline(rs.getString("cellline"));
					content.setCatalognumber(rs.getString("catalognumber"));
					content.setPbatch(rs.getString("pbatch"));
					content.setContent_id(rs.getLong("content_id"));
					content.setContent(rs.getString("content"));
					content.setTechnician(rs.getString("technician"));
					content.setActiondate(rs.getString("actiondate"));
					content.setShipping(rs.getString("shipping"));
					content.setDescription(rs.getString("description"));
					content.setShipped(rs.getString("shipped"));
					content.setRemoval(rs.getString("removal"));
					content.setReason(rs.getString("reason"));
					content.setShippedby(rs.getString("shippedby"));
					content.setRows(new ArrayList<ColumnValue>());
					hasRows = true;
				}
				ColumnValue column = new ColumnValue();
				column.setName_id(rs.getLong("name_id"));
				column.setName(rs.getString("name"));
				column.setValue(rs.getString("value"));
				content.getRows().add(column);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Set through setStructureService. Every action dereferences it, so it must be present before
	 * any action runs.
	 */
	private StructureInterface structureService;
	
	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
