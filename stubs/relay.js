// Stands in for the relay service (core.relay-service.example) that DPClient talks to, as
// ../shared/relay-protocol.md reads it off the client: Socket.IO on 9999 over HTTP and 9998 over
// HTTPS (relay.p12), any namespace a product key, and the product owner's auth page at /auth.
const fs = require('fs');
const http = require('http');
const https = require('https');
const crypto = require('crypto');

const data = require('./products.json');
const authkeys = new Map();	// SI -> the key that the auth page issued for it

function route(req, res) {
	if (req.method !== 'POST' || req.url !== '/auth') {
		res.statusCode = 404;
		return res.end();
	}
	let body = '';
	req.on('data', (chunk) => body += chunk);
	req.on('end', () => {
		// userid=<SI>&<authparam>: a key only for an authparam that products.json accepts
		const form = new URLSearchParams(body);
		const userid = form.get('userid');
		form.delete('userid');
		let authkey = '';
		if (userid && data.authparams.includes(form.toString())) {
			authkey = crypto.randomBytes(16).toString('hex');
			authkeys.set(userid, authkey);
		}
		res.setHeader('Content-Type', 'application/json');
		res.end(JSON.stringify({ authkey }));
	});
}

const io = require('socket.io')({ serveClient: false });
io.attach(http.createServer(route).listen(9999));
io.attach(https.createServer({ pfx: fs.readFileSync(__dirname + '/relay.p12'), passphrase: 'changeit' }, route).listen(9998));

io.of(/^\/.*/).on('connection', (socket) => {
	const groups = socket.nsp.groups = socket.nsp.groups || new Map();	// GN -> { custevent, sendevent, members: socket -> CI }
	const product = data.products[socket.nsp.name.slice(1)];
	const emit = (to, cmd, obj) => to.emit(cmd, JSON.stringify(obj));
	const toOthers = (group, cmd, obj) => group.members.forEach((ci, member) => member !== socket && emit(member, cmd, obj));
	const on = (cmd, handler) => socket.on(cmd, (text) => handler(JSON.parse(text)));

	emit(socket, '3001', product ? { RC: 0, SI: socket.id, AU: product.authurl } : { RC: 3001001 });

	on('1002', () => emit(socket, '3002', { RC: product ? 0 : 3001001 }));

	on('1003', ({ GN, OT }) => {
		let group = groups.get(GN);
		if (!group) {
			groups.set(GN, group = { custevent: OT.custevent, sendevent: OT.sendevent, members: new Map() });
		}
		if (group.custevent !== OT.custevent) {
			return emit(socket, '3003', { RC: 3003005, GN });
		}
		if (group.sendevent !== OT.sendevent) {
			return emit(socket, '3003', { RC: 3003006, GN });
		}
		const CI = typeof OT.custinfo === 'string' ? JSON.parse(OT.custinfo) : OT.custinfo || {};
		group.members.set(socket, CI);
		const UL = {};
		group.members.forEach((ci, member) => UL[member.id] = ci);
		emit(socket, '3003', { RC: 0, GN, UL });
		if (group.custevent) {
			toOthers(group, '5002', { GN, SI: socket.id, CI: JSON.stringify(CI) });
		}
	});

	on('1004', ({ GN, AN, MG }) => {
		const group = groups.get(GN);
		if (!group || !group.members.has(socket) || !group.sendevent) {
			return emit(socket, '3004', { RC: 3004002, GN, AN });
		}
		const CI = group.members.get(socket);
		emit(socket, '3004', { RC: 0, GN, AN, MG, CI });
		toOthers(group, '5001', { GN, AN, MG, CI });
	});

	on('1005', ({ GN, CI }) => {
		const group = groups.get(GN);
		if (group && group.members.has(socket)) {
			group.members.set(socket, CI);
			if (group.custevent) {
				toOthers(group, '5004', { GN, SI: socket.id, CI });
			}
		}
	});

	on('1007', ({ GN, AK }) => emit(socket, '3010', { RC: AK && AK === authkeys.get(socket.id) ? 0 : 3003004, GN }));

	socket.on('disconnect', () => {
		authkeys.delete(socket.id);
		groups.forEach((group, GN) => {
			if (!group.members.delete(socket)) {
				return;
			}
			if (group.members.size === 0) {
				groups.delete(GN);
			} else if (group.custevent) {
				toOthers(group, '5003', { GN, SI: socket.id });
			}
		});
	});
});
