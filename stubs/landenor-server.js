// Stand-in for the Landenor console (a sails server that commands the machines), to run and test the
// machine client here. It speaks socket.io 2.x, the protocol of the Java client 1.0.x, joins each client
// to the room named by the project_key or cluster_key of its "get" url, sends commands to a room on
// POST /emit/EVENT?project_key=KEY, hands out landenor_init.sh and answers every other request with 200.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = process.env.PORT || 1337;
const server = http.createServer((req, res) => {
	let body = '';
	req.on('data', chunk => body += chunk);
	req.on('end', () => {
		console.log(req.method + ' ' + req.url + ' ' + body);
		const url = new URL(req.url, 'http://localhost');
		const emit = url.pathname.match(/^\/emit\/([^/]+)$/);
		if (req.method === 'POST' && emit) {
			io.to(url.searchParams.get('project_key')).emit(emit[1], body ? JSON.parse(body) : {});
		} else if (url.pathname.startsWith('/givemeinitsh/')) {
			res.setHeader('Content-Disposition', 'attachment; filename="landenor_init.sh"');
			res.end(fs.readFileSync(path.join(__dirname, 'landenor_init.sh')));
			return;
		}
		res.end();
	});
});
const io = require('socket.io')(server);

io.on('connection', socket => {
	socket.use((packet, next) => {
		console.log('received ' + packet[0] + ' ' + JSON.stringify(packet[1]));
		if (packet[0] === 'get') {
			const query = new URL(packet[1].url, 'http://localhost').searchParams;
			socket.join(query.get('project_key') || query.get('cluster_key'));
		}
		next();
	});
});

server.listen(port, () => console.log('listening on ' + port));
